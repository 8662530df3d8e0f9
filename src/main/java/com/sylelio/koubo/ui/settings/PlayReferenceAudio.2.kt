package com.sylelio.koubo.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import java.io.File

internal suspend fun playReferenceAudio(
    store: DemoStore,
    playing: MutableState<Boolean>,
    playerState: MutableState<MediaPlayer?>,
) {
    val url = KouboApi.fileURL("/v1/koubo/profile/files/ref-audio")
    store.showToast("加载中…")
    // Download to a local temp file and play that copy.
    val file = HttpClient.downloadToTempFile(url, "ref-audio")
    if (file == null) {
        store.showToast("试听失败：音频加载失败")
        return
    }
    val mp = MediaPlayer()
    try {
        mp.setDataSource(file.absolutePath)
        mp.setOnPreparedListener { p -> p.start(); playing.value = true }
        mp.setOnCompletionListener { p ->
            playing.value = false
            runCatching { p.release() }
            playerState.value = null
            file.delete()
        }
        mp.setOnErrorListener { p, _, _ ->
            playing.value = false
            store.showToast("试听失败")
            runCatching { p.release() }
            playerState.value = null
            file.delete()
            // Returning true marks the error handled, so the completion listener is not also
            // called.
            true
        }
        mp.prepareAsync()
        // Playing stays false until the prepared callback actually starts playback.
        playerState.value = mp
    } catch (e: Exception) {
        store.showToast("试听失败: ${e.message}")
        // A failure here leaves playerState unset, so only the local player and file are cleaned
        // up.
        runCatching { mp.release() }
        file.delete()
    }
}
