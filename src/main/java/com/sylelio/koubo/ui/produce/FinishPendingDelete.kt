package com.sylelio.koubo.ui.produce

import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CancellationException

suspend fun finishPendingDelete(store: DemoStore, prev: Pair<DemoJob, Int>) {
    // A failed remote delete puts the job back at its recorded index and says why; a cancelled
    // one is left to the canceller.
    runCatching { store.deleteJobRemote(prev.first.id) }
        .onFailure {
            if (it is CancellationException) throw it
            store.restoreJobLocal(prev.first, prev.second)
            store.showToast(it.message ?: "删除失败，已恢复")
        }
}
