package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.DisposableEffectResult

import com.sylelio.koubo.ui.components.KouboVideoPlayerHolder

// Releases the shared video player when the jobs screen leaves composition.
@Suppress("unused")
class JobsVideoDispose : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or restarts with new keys.
     */
    override fun dispose() {
        KouboVideoPlayerHolder.release()
    }
}
