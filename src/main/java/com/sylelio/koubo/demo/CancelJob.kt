/*
 * Cancels a remote job and puts the returned job at the front of the store's job list.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoStore.cancelJob(id: String): DemoJob? {
    // Returns null without a server call when the API is off, the id is blank, or the id is the
    // literal "job-pending".
    if (!KouboApi.enabled || id.isBlank() || id == "job-pending") {
        return null
    }
    val job = parseJob(KouboApi.cancelJob(id))
    withContext(Dispatchers.Main) {
        // Drops any entry with the same id so the list holds one copy, and clears the active job
        // if it was the cancelled one.
        jobs = (listOf(job) + jobs.filterNot { it.id == id })
        if (activeJob?.id == id) activeJob = null
    }
    return job
}
