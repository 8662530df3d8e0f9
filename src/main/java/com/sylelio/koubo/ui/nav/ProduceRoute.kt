/*
 * Supplies the produce destination's content by turning ProduceScreen callbacks into navigation:
 * setup pushes the setup route, a created job opens the generate route for its id, and settings
 * switches to the me tab.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.produce.ProduceScreen

internal fun produceRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProduceScreen(
        store = store,
        onSetup = { nav.navigate("setup") },
        onJobCreated = { jobId -> nav.navigate(Routes.generate(jobId)) },
        onSettings = { nav.navigateMainTab("me") },
    )
}
