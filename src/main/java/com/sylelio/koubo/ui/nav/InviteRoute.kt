package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.settings.InviteScreen

/** 邀请页：只有标题与返回。 */
internal fun inviteRoute(
    @Suppress("UNUSED_PARAMETER") store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InviteScreen(onBack = { nav.popBackStack() })
}
