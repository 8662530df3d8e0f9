/*
 * Copies a picked audio Uri into the cache, then either uploads it with the reference text or
 * commits it locally, depending on whether the API is enabled; it then closes on success or shows
 * a toast on error.
 */
package com.sylelio.koubo.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore

suspend fun uploadPickedAudio(
    context: Context,
    uri: Uri,
    store: DemoStore,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    refDraft: MutableState<String>,
) {
    busy.value = true
    try {
        val file = copyUriToCache(context, uri, "voice_upload.m4a")
        if (KouboApi.enabled) {
            store.uploadVoiceFile(file, refDraft.value)
        } else {
            store.commitVoice("upload")
        }
        store.finishOnboardingIfReady()
        onClose()
    } catch (e: Exception) {
        store.showToast(e.message ?: "上传失败")
    } finally {
        // The busy flag is cleared in finally, so it resets on success and failure alike.
        busy.value = false
    }
}
