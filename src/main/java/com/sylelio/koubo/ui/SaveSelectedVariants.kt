/*
 * Commits the chosen portrait candidates, either locally or through a batch API call, then resets
 * the picker state and calls onDone; busy covers the whole attempt, and errors become toasts.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSelectedVariants(
    store: DemoStore,
    onDone: () -> Unit,
    selectedVariants: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
    stage: MutableState<String>,
    variantUrls: MutableState<List<String>>
) {
    if (selectedVariants.value.isEmpty()) {
        store.showToast("请至少选择一张候选")
        return
    }
    busy.value = true
    try {
        if (!KouboApi.enabled) {
            store.commitPortrait("upload", selectedVariants.value.first())
        } else {
            // Sorting makes first() the smallest index, so the batch call and the local store get
            // the same index; for example, {4, 1, 3} gives 1.
            val selected = selectedVariants.value.sorted()
            withContext(Dispatchers.IO) {
                KouboApi.commitPortraitBatch(selected, selected.first())
            }
            store.commitPortrait("upload", selected.first())
            store.refreshPortraits()
            store.refreshProfile()
            store.showToast("已保存 ${selected.size} 张至形象库")
        }
        // The reset only runs after success, so a failed save keeps the selection for another try.
        stage.value = "source"
        variantUrls.value = emptyList()
        selectedVariants.value = emptySet()
        onDone()
    } catch (e: Exception) {
        store.showToast(e.message ?: "保存失败")
    } finally {
        busy.value = false
    }
}
