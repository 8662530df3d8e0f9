/*
 * Renders the profile-assets destination: the concrete content forwards the DemoStore to
 * ProfileAssetsScreen and maps its back action onto a pop of the held NavHostController.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.settings.ProfileAssetsScreen

fun interface ProfileAssetsRouteContent {
    @Composable
    fun Content(backStackEntry: NavBackStackEntry)
}

internal class ConcreteProfileAssetsRouteContent(
    private val store: DemoStore,
    private val nav: NavHostController,
) : ProfileAssetsRouteContent {
    @Composable
    override fun Content(backStackEntry: NavBackStackEntry) {
        // The Boolean from popBackStack is discarded, and remember(nav) yields the same callback
        // on each recomposition for a given controller.
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ProfileAssetsScreen(store = store, onBack = onBack)
    }
}
