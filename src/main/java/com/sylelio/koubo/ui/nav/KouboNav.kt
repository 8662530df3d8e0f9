/*
 * Sets up the app's Compose navigation. A root composable picks the start screen from the login
 * and onboarding flags, and sends the user back to those screens when the flags change. It builds
 * the route graph and shows a bottom navigation bar only on main-tab routes while the keyboard is
 * hidden. Tab taps go through navigateMainTab, which trims secondary screens and then navigates
 * relative to "produce", so tabs never pile up on the back stack.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.update.UpdateController

internal fun NavHostController.navigateMainTab(route: String) {
  // A missing back-stack entry becomes blank, which skips the popping below entirely.
  val current = currentBackStackEntry?.destination?.route.orEmpty()
  if (current.isNotBlank() && current !in Routes.mainTabs) {
    // Pop secondary screens (at most 8) until a main tab is on top.
    for (attempt in 0 until 8) {
      val top = currentBackStackEntry?.destination?.route.orEmpty()
      // Stops on a blank route, on reaching a main tab, or when popBackStack returns false because
      // nothing more can be popped.
      if (top.isBlank() || top in Routes.mainTabs || !popBackStack()) break
    }
  }
  navigate(route) {
    // Keeps "produce" as the base of the stack and removes everything above it, saving their
    // state. Because restoreState is false, the chosen tab is shown fresh rather than restored.
    popUpTo("produce") {
      saveState = true
      inclusive = false
    }
    // Tapping the tab that is already on top does not push a second copy.
    launchSingleTop = true
    restoreState = false
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun KouboRoot(store: DemoStore, updater: UpdateController) {
  val nav = rememberNavController()
  val scope = rememberCoroutineScope()
  // Keyed on both flags, so it reruns whenever either one changes, for example on logout or when
  // onboarding finishes.
  LaunchedEffect(store.loggedIn, store.onboardingCompleted) {
    val next =
      when {
        !store.loggedIn -> "login"
        !store.onboardingCompleted -> "onboarding"
        else -> null
      }
    // When both flags are set there is no forced navigation here. Before NavHost has set its graph
    // (first composition) the start destination below already follows the same flags.
    if (next != null && nav.currentBackStackEntry != null) {
      nav.navigate(next) {
        // Clearing up to and including the start destination empties the stack, so Back cannot
        // return to screens behind login or onboarding.
        popUpTo(nav.graph.findStartDestination().id) { inclusive = true }
        launchSingleTop = true
      }
    }
  }
  val entry by nav.currentBackStackEntryAsState()
  val route = entry?.destination?.route.orEmpty()
  val keyboard = WindowInsets.isImeVisible
  // Hiding the bar while the IME is visible keeps it from sitting above the keyboard.
  val tabs = route in Routes.mainTabs && !keyboard
  // For example, loggedIn true with onboardingCompleted false gives "onboarding"; both true gives
  // "produce".
  val start = when {
    !store.loggedIn -> "login"
    !store.onboardingCompleted -> "onboarding"
    else -> "produce"
  }
  Scaffold(
    bottomBar = {
      if (tabs) {
        Column(Modifier.fillMaxWidth().background(paper)) {
          Box(Modifier.fillMaxWidth().height(1.dp).background(studioBorder))
          NavigationBar(containerColor = paper, tonalElevation = 0.dp) { navBarItems(route) { nav.navigateMainTab(it) } }
        }
      }
    },
    containerColor = Color.Transparent,
    contentWindowInsets = WindowInsets(0, 0, 0, 0),
  ) { padding ->
    val builder: NavGraphBuilder.() -> Unit = remember(store, nav, scope, updater) {
      {
        composable("login", content = loginRoute(store, nav))
        composable("onboarding", content = onboardingLaunchRoute(store, scope, nav))
        composable("produce", content = produceRoute(store, nav))
        composable("jobs", content = jobsRoute(store, nav))
        composable("me") { ConcreteSettingsRouteContent(store, updater, nav).Content(it) }
        composable("settings/profile") { ConcreteProfileRouteContent(store, nav).Content(it) }
        composable("settings/assets") { ConcreteProfileAssetsRouteContent(store, nav).Content(it) }
        composable("settings/portrait-manage") { ConcretePortraitManageRouteContent(store, nav).Content(it) }
        composable("settings/voice-manage") { ConcreteVoiceManageRouteContent(store, nav).Content(it) }
        composable("settings/invite", content = inviteRoute(store, nav))
        composable("settings/version", content = versionRoute(updater, nav))
        composable("settings/about", content = aboutRoute(updater, nav))
        composable("setup", content = onboardingRoute(store, nav))
        // jobId is an optional query argument: it is "" when omitted, and nullable also lets it be
        // passed as null.
        composable(
          route = "generate?jobId={jobId}",
          arguments = listOf(navArgument("jobId") {
            type = NavType.StringType
            defaultValue = ""
            nullable = true
          }),
          content = generateRoute(store, nav),
        )
      }
    }
    NavHost(
      navController = nav,
      startDestination = start,
      modifier = Modifier.padding(padding),
      enterTransition = KouboNavTransitions.enter,
      exitTransition = KouboNavTransitions.exit,
      popEnterTransition = KouboNavTransitions.popEnter,
      popExitTransition = KouboNavTransitions.popExit,
      builder = builder,
    )
  }
}
