/*
 * Deletes a portrait by id through the store and reports the outcome as a toast, including the
 * exception message on failure.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore

suspend fun deletePortrait(
    store: DemoStore,
    id: String,
    busy: MutableState<Boolean>,
    pendingDeleteId: MutableState<String?>,
) {
    busy.value = true
    try {
        store.deletePortraitItem(id)
        store.showToast("已删除")
    } catch (e: Exception) {
        store.showToast("删除失败: ${e.message}")
    } finally {
        busy.value = false
        pendingDeleteId.value = null
    }
}
