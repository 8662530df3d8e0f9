/*
 * Releases any recorder and player held in the two states when the Compose effect is disposed.
 */
package com.sylelio.koubo.ui

import android.media.MediaPlayer
import android.media.MediaRecorder

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

internal class RecorderPlayerDisposable(
    private val scope: DisposableEffectScope,
    private val recorderState: MutableState<MediaRecorder?>,
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Each release runs in its own runCatching, so a failing recorder release still lets the
        // player be released.
        runCatching { recorderState.value?.release() }
        runCatching { playerState.value?.release() }
    }
}
