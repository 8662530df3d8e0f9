/*
 * Asks ResultMedia to download a job's result, with one toast before the call and one for its
 * outcome.
 */
package com.sylelio.koubo.ui.produce

import android.content.Context
import com.sylelio.koubo.api.ResultMedia
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun startDownload(
    store: DemoStore,
    context: Context,
    job: DemoJob
) {
    store.showToast("正在准备下载…")
    // The call runs on the IO dispatcher and any failure is captured as a Result, so the outcome
    // toasts run back in the caller's context.
    val result = withContext(Dispatchers.IO) {
        runCatching { ResultMedia.downloadJob(context, job.id) }
    }
    result.onSuccess {
        store.showToast("已开始下载，通知栏可查看进度")
    }
    result.onFailure { e ->
        store.showToast(e.message ?: "下载失败")
    }
}
