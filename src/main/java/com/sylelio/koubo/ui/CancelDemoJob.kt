/*
 * Cancels a demo job on the IO dispatcher, then shows a toast, stops polling and republishes the
 * job from the store.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.cancelJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun cancelDemoJob(
    store: DemoStore,
    jobId: String,
    setPolling: (Boolean) -> Unit,
    setJob: (DemoJob?) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { store.cancelJob(jobId) }
        store.showToast("已取消")
        setPolling(false)
        // Passes null if the store no longer lists this job.
        setJob(store.jobs.firstOrNull { it.id == jobId })
    } catch (e: Exception) {
        // On failure, polling and job state are left unchanged, and a null message falls back to a
        // fixed text.
        store.showToast(e.message ?: "取消失败")
    }
}
