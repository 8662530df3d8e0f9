/*
 * Sets refreshing to true and reloads backgrounds from the store. On failure it shows a toast with
 * the error message, or a retry hint when the message is null, and then clears refreshing.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore

internal suspend fun produceRefreshScenes(store: DemoStore, refreshing: MutableState<Boolean>) {
    refreshing.value = true
    try {
        store.refreshBackgrounds()
    } catch (e: Throwable) {
        store.showToast("刷新失败: ${e.message ?: "请重试"}")
    }
    refreshing.value = false
}
