/*
 * Deletes a job optimistically: unless it is queued or running, it leaves the local list at once
 * and becomes the pending delete with its former index, after any other pending job is sent to
 * finishPendingDelete for remote removal.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteJobAction(
    private val job: DemoJob,
    private val store: DemoStore,
    private val scope: CoroutineScope,
    private val pendingDelete: MutableState<Pair<DemoJob, Int>?>
) : () -> Unit {
    override fun invoke() {
        if (job.status == "queued" || job.status == "running") {
            store.showToast("任务进行中，请稍后再删")
        } else {
            // A different job still awaiting deletion is committed remotely first
            val prev = pendingDelete.value
            if (prev != null && prev.first.id != job.id) {
                scope.launch { finishPendingDelete(store, prev) }
            }
            val idx = store.jobs.indexOfFirst { it.id == job.id }
            // An id that is not found records index 0, so a failed remote delete would restore the
            // job at the front.
            val safeIdx = if (idx >= 0) idx else 0
            store.removeJobLocal(job.id)
            pendingDelete.value = Pair(job, safeIdx)
        }
    }
}
