/*
 * Supplies the jobs destination's content by turning JobsScreen callbacks into navigation: opening
 * a job pushes the generate route for that id, create switches to the produce tab, and the top-bar
 * action switches to the me tab.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.produce.JobsScreen

internal fun jobsRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    JobsScreen(
        store = store,
        onOpenJob = { jobId -> nav.navigate(Routes.generate(jobId)) },
        onCreate = { nav.navigateMainTab("produce") },
        onTopBarAction = { nav.navigateMainTab("me") },
    )
}
