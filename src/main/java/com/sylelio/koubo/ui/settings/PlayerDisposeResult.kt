/*
 * Releases the MediaPlayer held in the shared state when Compose disposes the effect that returned
 * this result.
 */
package com.sylelio.koubo.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** Release the MediaPlayer if the composable leaves composition. */
internal class PlayerDisposeResult(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // A null player skips release, and runCatching discards any exception release throws.
        runCatching { playerState.value?.release() }
    }
}
