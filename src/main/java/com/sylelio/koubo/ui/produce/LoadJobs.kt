/*
 * Refreshes the store's jobs with loading set to true, clearing the old error first; a failure
 * stores its message, or a fallback text, in loadError.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore

suspend fun loadJobs(
    loading: MutableState<Boolean>,
    loadError: MutableState<String?>,
    store: DemoStore
) {
    loading.value = true
    loadError.value = null
    runCatching { store.refreshJobs() }
        .onFailure { e -> loadError.value = e.message ?: "加载失败" }
    loading.value = false
}
