/*
 * Chevron icon button that does nothing itself and only forwards taps to onBack. Its content
 * description gives screen readers a back label.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun VoiceBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.Filled.ChevronLeft, contentDescription = "返回")
    }
}
