package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.ui.settings.VersionScreen
import com.sylelio.koubo.update.UpdateController

internal fun versionRoute(
    updater: UpdateController,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    VersionScreen(updater = updater, onBack = { nav.popBackStack() })
}
