/*
 * Keeps at most one ExoPlayer for the whole app, streaming progressive media through the shared
 * OkHttp client. play reuses the player when the URL matches and otherwise releases it before
 * building a new one.
 */
package com.sylelio.koubo.ui.components

import android.content.Context
import androidx.annotation.OptIn
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import com.sylelio.koubo.api.HttpClient

/**
 * 常驻式播放器：一次只持有一个 [ExoPlayer]。
 */
@OptIn(UnstableApi::class)
object KouboVideoPlayerHolder {
    private var player: ExoPlayer? = null

    /**
     * Compose state, so composables reading it recompose when playback switches or stops.
     */
    var activeUrl by mutableStateOf<String?>(null)
        private set

    fun play(context: Context, url: String): ExoPlayer {
        val current = player
        // Same URL: resume the existing player instead of rebuilding it.
        if (current != null && activeUrl == url) {
            current.playWhenReady = true
            return current
        }

        // Frees the previous player first, so two never exist together.
        release()
        val source = ProgressiveMediaSource.Factory(
            OkHttpDataSource.Factory(HttpClient.client),
        ).createMediaSource(MediaItem.fromUri(url))
        // Application context avoids holding an Activity from this singleton.
        return ExoPlayer.Builder(context.applicationContext)
            .build()
            .apply {
                setMediaSource(source)
                prepare()
                playWhenReady = true
            }.also {
                player = it
                activeUrl = url
            }
    }


    fun release() {
        player?.release()
        player = null
        activeUrl = null
    }

    /**
     * A screen stops playback only if its URL is still the active one.
     */
    fun stopIf(url: String) {
        if (activeUrl == url) release()
    }
}
