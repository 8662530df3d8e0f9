/*
 * A no-argument callback that launches startDownload for its job in the given coroutine scope and
 * returns without waiting for it.
 */
package com.sylelio.koubo.ui.produce

import android.content.Context
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DownloadJobAction(
    private val scope: CoroutineScope,
    private val store: DemoStore,
    private val context: Context,
    private val job: DemoJob
) : () -> Unit {
    override fun invoke() {
        scope.launch { startDownload(store, context, job) }
    }
}
