package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.LoginScreen

/**
 * Login leaves for produce and pops itself; KouboRoot's forced navigation sends a user whose
 * onboarding is not done on to "onboarding".
 */
internal fun loginRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    LoginScreen(
        store = store,
        onLoggedIn = {
            nav.navigate(if (store.onboardingCompleted) "produce" else "onboarding") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
        },
    )
}
