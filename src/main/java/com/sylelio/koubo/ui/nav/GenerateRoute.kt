/*
 * Supplies the generate destination's content, giving GenerateScreen the job id read from the
 * back-stack entry, or null when that id is missing or blank.
 */
package com.sylelio.koubo.ui.nav

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.GenerateScreen

internal fun generateRoute(
    store: DemoStore,
    nav: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry ->
    // A blank job id is treated as no job id.
    val jobId =
        entry.arguments
            ?.getString("jobId")
            ?.takeIf { it.isNotBlank() }
    GenerateScreen(
        store = store,
        jobId = jobId,
        onClose = {
            if (!nav.popBackStack()) {
                // popBackStack returned false, so nothing was popped; closing then falls back to
                // the jobs tab.
                nav.navigateMainTab("jobs")
            }
        },
        onToJobsTab = {
            store.goToProduceStep(3)
            nav.navigateMainTab("produce")
        },
    )
}
