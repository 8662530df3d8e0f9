/*
 * Each store call is awaited before the next one starts. Only Exception is caught, so other
 * Throwables propagate to the caller.
 */
package com.sylelio.koubo.ui.produce

import android.util.Log
import com.sylelio.koubo.demo.DemoStore

/** 依次刷新形象、背景与脚本；各步失败记录日志，形象刷新失败另行提示。 */
internal suspend fun produceRefreshOnScreen(store: DemoStore) {
    try {
        store.refreshPortraits()
    } catch (e: Exception) {
        Log.e("ProduceScreen", "refreshPortraits 失败", e)
        store.showToast("形象列表刷新失败，请下拉重试")
    }
    // Because each step has its own try, a failed portrait refresh still lets the backgrounds and
    // the script load.
    try {
        store.refreshBackgrounds()
    } catch (e: Exception) {
        Log.e("ProduceScreen", "refreshBackgrounds 失败", e)
    }
    try {
        store.loadScriptFromServer()
    } catch (e: Exception) {
        Log.e("ProduceScreen", "loadScriptFromServer 失败", e)
    }
}
