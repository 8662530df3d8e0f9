/*
 * Plays the profile's reference audio as a preview. A tap either stops and releases the current
 * player, or launches a coroutine that downloads the audio to a temporary file on the IO
 * dispatcher and hands it to MediaPlayer. The two MutableState values are shared with the UI.
 * Completion, player errors and setup failures each release the player and delete the file.
 */
package com.sylelio.koubo.ui.settings

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 试听按钮：播放中则停止并释放播放器，否则开始试听。 */
internal fun toggleReferenceAudio(
    store: DemoStore,
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
) {
    // Any exception from release is swallowed, so the state still resets to idle.
    if (playing.value) {
        runCatching { player.value?.release() }
        player.value = null
        playing.value = false
    } else {
        scope.launch { playReferenceAudio(store, playing, player) }
    }
}

/** 试听：下载音频到临时文件再播放 */
internal suspend fun playReferenceAudio(
    store: DemoStore,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
) {
    val url = KouboApi.fileURL("/v1/koubo/profile/files/ref-audio")
    store.showToast("加载中…")
    val file = withContext(Dispatchers.IO) { HttpClient.downloadToTempFile(url, "ref-audio") }
    if (file == null) {
        store.showToast("试听失败：音频加载失败")
        return
    }
    val mp = MediaPlayer()
    try {
        mp.setDataSource(file.absolutePath)
        // This is the only place playing becomes true, after prepareAsync finishes, so the icon
        // switches to stop when sound actually starts.
        mp.setOnPreparedListener { it.start(); playing.value = true }
        mp.setOnCompletionListener {
            playing.value = false; runCatching { it.release() }; player.value = null; file.delete()
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        mp.setOnErrorListener { _, _, _ ->
            playing.value = false; store.showToast("试听失败"); runCatching { mp.release() }; player.value = null; file.delete(); true
        }
        mp.prepareAsync()
        // The player is stored only after setup succeeds, so the catch block has no player state
        // to clear.
        player.value = mp
    } catch (e: Exception) {
        store.showToast("试听失败: ${e.message}")
        runCatching { mp.release() }
        file.delete()
    }
}
