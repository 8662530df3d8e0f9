package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.ui.settings.AboutScreen
import com.sylelio.koubo.update.UpdateController

internal fun aboutRoute(
    updater: UpdateController,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    AboutScreen(updater = updater, onBack = { nav.popBackStack() })
}
