/*
 * Wraps a back callback in a composable icon button with the auto-mirrored back arrow, which flips
 * in right-to-left layouts. The content description is read by accessibility services.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class ManageScreensBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") },
        )
    }
}
