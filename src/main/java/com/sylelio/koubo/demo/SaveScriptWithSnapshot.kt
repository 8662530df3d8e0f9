/*
 * Saves the script on the IO dispatcher, optionally records a revision, and shows a toast with the
 * outcome.
 */
package com.sylelio.koubo.demo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 保存脚本；snapshot 为 true 时再写一条编辑历史快照。
 */
suspend fun saveScriptWithSnapshot(store: DemoStore, text: String, snapshot: Boolean) {
    try {
        withContext(Dispatchers.IO) { saveScriptRequest(store, text) }
        // Runs only after a successful save, so a failed save records no revision.
        if (snapshot) store.pushScriptRev(text, "保存")
        store.showToast("已保存")
    } catch (e: Exception) {
        store.showToast("保存失败: ${e.message}")
    }
}
