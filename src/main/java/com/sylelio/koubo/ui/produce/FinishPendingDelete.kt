package com.sylelio.koubo.ui.produce

import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore

suspend fun finishPendingDelete(store: DemoStore, prev: Pair<DemoJob, Int>) {
    // Only the job id is used, and a failed remote delete is ignored.
    runCatching { store.deleteJobRemote(prev.first.id) }
}
