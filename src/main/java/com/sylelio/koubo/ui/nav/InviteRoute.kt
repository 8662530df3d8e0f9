package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.settings.InviteScreen

/** 邀请页：邀请文案与分享。 */
internal fun inviteRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InviteScreen(store, onBack = { nav.popBackStack() })
}
