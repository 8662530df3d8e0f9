package com.sylelio.koubo.ui.settings

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CancellationException

internal suspend fun refreshPortraitsWithFeedback(
    store: DemoStore,
    refreshing: MutableState<Boolean>,
) {
    refreshing.value = true
    // Any throw from refreshPortraits but a cancellation is caught, so the flag is reset below.
    try {
        store.refreshPortraits()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // Falls back to a generic message when the error has none.
        store.showToast("刷新失败: " + (error.message ?: "请重试"))
    }
    refreshing.value = false
}
