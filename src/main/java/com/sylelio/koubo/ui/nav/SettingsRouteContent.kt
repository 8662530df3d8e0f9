/*
 * Wires the settings hub: the concrete content builds one remembered callback per action and
 * passes them to SettingsScreen, together with the DemoStore and UpdateController. Most callbacks
 * push a fixed route string, and back falls through to a main tab when nothing pops. Logout clears
 * store state before resetting the stack to login.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.settings.SettingsScreen
import com.sylelio.koubo.update.UpdateController

fun interface SettingsRouteContent {
    @Composable
    fun Content(backStackEntry: NavBackStackEntry)
}

internal class ConcreteSettingsRouteContent(
    private val store: DemoStore,
    private val updater: UpdateController,
    private val nav: NavHostController,
) : SettingsRouteContent {
    @Composable
    override fun Content(backStackEntry: NavBackStackEntry) {
        // Each callback here is remembered with nav as key, so SettingsScreen receives identical
        // lambdas on every recomposition until the controller changes.
        val onBack: () -> Unit = remember(nav) {
            {
                // Nothing left to pop: go to the produce tab instead.
                if (!nav.popBackStack()) {
                    nav.navigateMainTab("produce")
                }
            }
        }
        // These route strings must match destinations registered in the nav graph, or navigate
        // throws.
        val onProfile: () -> Unit = remember(nav) {
            { nav.navigate("settings/profile") }
        }
        val onAssets: () -> Unit = remember(nav) {
            { nav.navigate("settings/assets") }
        }
        val onSetup: () -> Unit = remember(nav) {
            { nav.navigate("setup") }
        }
        val onPortraitManage: () -> Unit = remember(nav) {
            { nav.navigate("settings/portrait-manage") }
        }
        val onVoiceManage: () -> Unit = remember(nav) {
            { nav.navigate("settings/voice-manage") }
        }
        val onInvite: () -> Unit = remember(nav) {
            { nav.navigate("settings/invite") }
        }
        val onVersion: () -> Unit = remember(nav) {
            { nav.navigate("settings/version") }
        }
        val onAbout: () -> Unit = remember(nav) {
            { nav.navigate("settings/about") }
        }
        // Also keyed on store because the lambda captures it. The order matters: logout runs
        // first, then popUpTo(0) inclusive removes the back stack before login is pushed, so Back
        // from login cannot reach signed-in screens.
        val onLogout: () -> Unit = remember(store, nav) {
            {
                store.logout()
                nav.navigate("login") { popUpTo(0) { inclusive = true } }
            }
        }
        SettingsScreen(
            store = store,
            updater = updater,
            onBack = onBack,
            onOpenProfile = onProfile,
            onOpenAssets = onAssets,
            onOpenSetup = onSetup,
            onOpenPortraitManage = onPortraitManage,
            onOpenVoiceManage = onVoiceManage,
            onOpenInvite = onInvite,
            onOpenVersion = onVersion,
            onOpenAbout = onAbout,
            onLogout = onLogout,
        )
    }
}
