/*
 * Supplies onboarding content with no close action. Finishing launches
 * refreshPortraitsAndOpenProduce on the given scope, so cancelling that scope also cancels the
 * pending refresh and the move to produce.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.OnboardingScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun onboardingLaunchRoute(
    store: DemoStore,
    scope: CoroutineScope,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    OnboardingScreen(
        store = store,
        onClose = null,
        onDone = {
            scope.launch { refreshPortraitsAndOpenProduce(store, nav) }
        },
    )
}
