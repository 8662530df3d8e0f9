/*
 * Refreshes the store's jobs while refreshing is true; a failure is not rethrown but shown as a
 * toast, so the flag is reset afterwards on failure too.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore

suspend fun pullToRefresh(
    refreshing: MutableState<Boolean>,
    store: DemoStore
) {
    refreshing.value = true
    runCatching { store.refreshJobs() }
        .onFailure { e ->
            store.showToast("刷新失败: ${e.message ?: "请重试"}")
        }
    refreshing.value = false
}
