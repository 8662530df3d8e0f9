/*
 * Fetches one job from the server on the IO dispatcher, moves it to the front of the store's job
 * list on the main thread, and sets or clears the active job from its status.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PollJobAction(private val id: String, private val store: DemoStore) {
    suspend fun perform(): DemoJob? = withContext(Dispatchers.IO) {
        // Returns null without a request when the API is disabled, the id is blank or the id is
        // "job-pending".
        if (!KouboApi.enabled || id.isBlank() || id == "job-pending") return@withContext null
        val j = store.parseJob(KouboApi.getJob(id))
        withContext(Dispatchers.Main) {
            store.jobs = listOf(j) + store.jobs.filter { it.id != id }
            if (j.status == "running" || j.status == "queued" || j.status == "pending") {
                // Progress is clamped to 5..95, so 0 shows as 5 and 100 as 95; a blank phase or
                // sub falls back to the status or "处理中…".
                store.activeJob = ActiveJob(id, j.progress.coerceIn(5, 95),
                    j.phase.ifBlank { j.status }, j.sub.ifBlank { "处理中…" }, listOf(j.phase, j.status))
            } else if (store.activeJob?.id == id) {
                store.activeJob = null
            }
        }
        j
    }
}
