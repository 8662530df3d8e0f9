/*
 * Supplies the four Navigation Compose transition lambdas (enter, exit, popEnter, popExit), all
 * horizontal slides sharing one 300 ms eased tween. Each lambda calls tabDirection, which maps the
 * initial and target back-stack entries' routes to positions in tabOrder. Moves between the three
 * main tabs therefore slide toward the target tab's side, whether the move is a push or a pop. Any
 * other navigation uses a fixed direction: forward moves slide in from the right and out to the
 * left, and pops reverse that.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavBackStackEntry

/**
 * 页间转场：主 Tab 之间按 Tab 顺序决定左右滑动方向，其它跳转用固定方向的水平滑动。
 */
object KouboNavTransitions {
    private val spec: TweenSpec<IntOffset> = tween(300, easing = FastOutSlowInEasing)

    /**
     * The offset lambda receives the full width, so it starts the page off-screen right and -it
     * starts it off-screen left; e.g. Jobs (index 1) to Me (index 2) gives 1, so Me enters from
     * the right.
     */
    val enter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        when (tabDirection(initialState, targetState)) {
            1 -> slideInHorizontally(animationSpec = spec) { it }
            -1 -> slideInHorizontally(animationSpec = spec) { -it }
            else -> slideInHorizontally(animationSpec = spec) { it }
        }
    }
    val exit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        when (tabDirection(initialState, targetState)) {
            1 -> slideOutHorizontally(animationSpec = spec) { -it }
            -1 -> slideOutHorizontally(animationSpec = spec) { it }
            else -> slideOutHorizontally(animationSpec = spec) { -it }
        }
    }
    /**
     * Only the 0 case differs from enter: popping back outside a tab switch brings the previous
     * page in from the left.
     */
    val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
        when (tabDirection(initialState, targetState)) {
            1 -> slideInHorizontally(animationSpec = spec) { it }
            -1 -> slideInHorizontally(animationSpec = spec) { -it }
            else -> slideInHorizontally(animationSpec = spec) { -it }
        }
    }
    /**
     * Pairs with popEnter, so a non-tab pop slides the leaving page off to the right.
     */
    val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
        when (tabDirection(initialState, targetState)) {
            1 -> slideOutHorizontally(animationSpec = spec) { -it }
            -1 -> slideOutHorizontally(animationSpec = spec) { it }
            else -> slideOutHorizontally(animationSpec = spec) { it }
        }
    }

    /**
     * The list order sets the slide direction, and it holds the same three routes as
     * Routes.mainTabs.
     */
    private val tabOrder = listOf(Routes.Produce, Routes.Jobs, Routes.Me)

    private fun tabIndex(route: String?): Int {
        if (route.isNullOrBlank()) return -1
        // Cutting at '?' lets a tab route that carries query arguments still match its base name;
        // any route not in tabOrder yields -1 from indexOf.
        val base = route.substringBefore('?')
        return tabOrder.indexOf(base)
    }

    // 1 = 向右侧的 Tab，-1 = 向左侧的 Tab，0 = 非 Tab 间跳转
    private fun tabDirection(from: NavBackStackEntry, to: NavBackStackEntry): Int {
        val fromIndex = tabIndex(from.destination.route)
        val toIndex = tabIndex(to.destination.route)
        // An unknown route (-1) or a move within the same tab gives 0; e.g. Me (2) to Produce (0)
        // gives -1.
        return if (fromIndex < 0 || toIndex < 0 || fromIndex == toIndex) 0 else if (toIndex > fromIndex) 1 else -1
    }
}
