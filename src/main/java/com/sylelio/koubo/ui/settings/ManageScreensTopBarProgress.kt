/*
 * Composable for a top bar's action row that shows a small spinner while the refreshing or
 * uploading flag is true, and nothing otherwise. Reading both MutableState values here makes it
 * recompose when either one changes.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ManageScreensTopBarProgress(
    private val refreshing: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        // Either flag alone is enough, and when both are false no node is emitted.
        if (refreshing.value || uploading.value) {
            // Padding is applied before size, so it leaves a gap after the 20dp spinner.
            CircularProgressIndicator(
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(20.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}
