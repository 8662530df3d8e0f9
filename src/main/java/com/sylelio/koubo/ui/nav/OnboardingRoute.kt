/*
 * Supplies onboarding content that can be closed by popping back; finishing moves to the me
 * destination.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.OnboardingScreen

internal fun onboardingRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OnboardingScreen(
        store = store,
        onClose = { nav.popBackStack() },
        onDone = {
            nav.navigate("me") {
                // Pops the setup entry and every entry above it before pushing me, so back from me
                // does not reenter this flow.
                popUpTo("setup") { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}
