/*
 * Starts a download job on the IO dispatcher and reports the outcome to the user as a toast
 * through the store.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.ResultMedia
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 在 IO 线程下载；失败原因透传给用户。
 */
suspend fun downloadAndNotify(
    context: android.content.Context,
    id: String,
    store: DemoStore,
) {
    val result = withContext(Dispatchers.IO) { runCatching { ResultMedia.downloadJob(context, id) } }
    if (result.isSuccess) {
        store.showToast("下载已开始")
    } else {
        // A failure whose exception carries no message falls back to the generic failure text.
        val msg = result.exceptionOrNull()?.message ?: "下载失败"
        store.showToast(msg)
    }
}
