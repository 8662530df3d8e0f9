/*
 * Calls KouboVideoPlayerHolder.release when the Compose effect returning this result leaves
 * composition or restarts.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.DisposableEffectResult
import com.sylelio.koubo.ui.components.KouboVideoPlayerHolder

internal class VideoPlayerDisposable : DisposableEffectResult {
    override fun dispose() {
        KouboVideoPlayerHolder.release()
    }
}
