/*
 * Shows one video URL as either a live player or a tappable cover, depending on whether it matches
 * the URL active in KouboVideoPlayerHolder. A cover image is loaded off the main thread from
 * jobId. Playback starts on tap or, with autoPlay, on entering composition. A listener on the
 * holder's player drives a buffering overlay and reports errors through onError. Leaving
 * composition calls stopIf with this URL.
 */
package com.sylelio.koubo.ui.components

import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import com.sylelio.koubo.api.ResultMedia
import com.sylelio.koubo.ui.theme.StudioTeal
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 行内播放：仅当前激活的视频用 PlayerView */
@Composable
fun KouboInlineVideo(
    url: String,
    modifier: Modifier = Modifier,
    jobId: String? = null,
    autoPlay: Boolean = false,
    onError: ((String) -> Unit)? = null,
) {
    val context = LocalContext.current
    // activeUrl is a single value, so only tiles whose url equals it take the player branch. Every
    // other tile shows the cover and play button.
    val isActive = KouboVideoPlayerHolder.activeUrl == url
    // Keyed on url, so a new URL starts at false. Only the player listener below changes it.
    var buffering by remember(url) { mutableStateOf(false) }
    // Stays null when jobId is null or blank, and when ensureCover throws. The tile then shows the
    // play button on the background colour only.
    var cover by remember(jobId, url) { mutableStateOf<File?>(null) }

    LaunchedEffect(jobId, url) {
        if (jobId.isNullOrBlank()) return@LaunchedEffect
        // ensureCover runs on the IO dispatcher. runCatching turns any failure into null instead
        // of crashing the effect.
        cover = withContext(Dispatchers.IO) {
            runCatching { ResultMedia.ensureCover(context, jobId) }.getOrNull()
        }
    }

    // Keyed on url and autoPlay. Changing either first runs onDispose (stopIf on the old URL),
    // then may call play for the new one.
    DisposableEffect(url, autoPlay) {
        if (autoPlay) {
            // A failed play is passed to onError with a fallback message when the exception has
            // none.
            runCatching { KouboVideoPlayerHolder.play(context, url) }
                .onFailure { onError?.invoke(it.message ?: "无法播放") }
        }
        onDispose { KouboVideoPlayerHolder.stopIf(url) }
    }

    Box(
        modifier = modifier
            .background(Color(0xFF0B1220))
            .then(
                if (!isActive) {
                    // Only inactive tiles get a click handler. The active tile leaves touches to
                    // the PlayerView.
                    Modifier.clickable {
                        runCatching { KouboVideoPlayerHolder.play(context, url) }
                            .onFailure { onError?.invoke(it.message ?: "无法播放") }
                    }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (isActive) {
            // Remembered per url, so recomposition while active does not call play again.
            val player = remember(url) { KouboVideoPlayerHolder.play(context, url) }
            // Keyed on the player instance. The listener is removed on dispose, so the holder's
            // player keeps no callback into a tile that has left composition.
            DisposableEffect(player) {
                val listener = object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // Any state other than STATE_BUFFERING, such as ready or ended, clears the
                        // overlay.
                        buffering = playbackState == Player.STATE_BUFFERING
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Errors are only reported here. Retrying is left to the caller.
                        onError?.invoke(error.message ?: "播放失败")
                    }
                }
                player.addListener(listener)
                onDispose { player.removeListener(listener) }
            }
            // The factory builds the view once. The update block reassigns player on
            // recomposition, so the view follows the current instance.
            AndroidView(
                factory = { ctx ->
                    PlayerView(ctx).apply {
                        this.player = player
                        useController = true
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                update = { it.player = player },
            )
            // This overlay follows the listener-driven flag, separately from the PlayerView's own
            // buffering indicator.
            if (buffering) {
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            }
        } else {
            // Drawn only once a cover file has loaded. Crop fills the tile.
            cover?.let { file ->
                AsyncImage(
                    model = file,
                    contentDescription = "成片封面",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The circular play button is drawn over the cover on every inactive tile.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(StudioTeal.copy(alpha = 0.92f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.PlayArrow,
                    contentDescription = "播放",
                    modifier = Modifier.size(34.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
