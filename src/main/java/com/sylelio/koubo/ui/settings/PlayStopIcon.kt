/*
 * Draws the preview icon from playing. Reading that state here redraws the stop or play icon and
 * its spoken label whenever it changes.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.ui.theme.studioTeal

@Composable
internal fun PlayStopIcon(playing: MutableState<Boolean>) {
    Icon(
        if (playing.value) Icons.Filled.Stop else Icons.Filled.PlayArrow,
        contentDescription = if (playing.value) "停止" else "试听",
        tint = studioTeal,
    )
}
