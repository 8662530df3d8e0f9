package com.sylelio.koubo.ui.produce

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readBody(state: MutableState<String>): String = state.value

private fun readSuggestion(state: MutableState<String>): String = state.value

private fun readInput(state: MutableState<String>): String = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

/** 文案协助：按指令基于当前正文改写，结果放进建议待用户采纳。 */
private fun runAssist(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
    instruction: String,
) {
    // A second request is dropped while busy is true, and a blank instruction never reaches the
    // store.
    if (readBusy(busy) || instruction.isBlank()) return
    scope.launch {
        busy.value = true
        try {
            val r = store.assistScriptMode(
                null,
                instruction,
                readBody(body),
            )
            // 协助改的是全文，旧的分段已过时 → 清掉
            store.clearSegments()
            // Segments are cleared even when the result is blank; a blank result keeps any earlier
            // suggestion.
            if (r.text.isNotBlank()) suggestion.value = r.text
        } catch (e: Exception) {
            store.showToast(e.message ?: "协助失败")
        } finally {
            // Runs on failure too, so a thrown error never leaves busy set and blocks later
            // requests.
            busy.value = false
        }
    }
}

/** 正文编辑回写：更新 [body]，清掉修订浏览，再同步正文到 store。 */
private fun onBodyEdited(store: DemoStore, body: MutableState<String>, value: String) {
    body.value = value
    store.browseRev(null)
    store.updateBody(value)
}

/** 文案协助请求：异步跑 runAssist。 */
private fun onAssistRequested(
    instruction: String,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
) {
    runAssist(scope, busy, store, body, suggestion, instruction)
}

/** 采纳建议：用建议替换正文 + 清分段 + 留一条修订快照（"协助采纳"），再清空建议。 */
private fun onAdoptClicked(
    store: DemoStore,
    body: MutableState<String>,
    suggestion: MutableState<String>,
) {
    // The snapshot below records this trimmed text, the same value the store receives.
    body.value = readSuggestion(suggestion).trim()
    store.clearSegments()
    store.updateBody(body.value)
    store.pushScriptRev(body.value, "协助采纳")
    suggestion.value = ""
}

/** 存草稿：校验正文非空后落库，再回调 [onSave]。 */
private fun onSaveClicked(
    store: DemoStore,
    body: MutableState<String>,
    onSave: () -> Unit,
) {
    // A blank body only shows a toast; nothing is saved and onSave is not called.
    if (body.value.isBlank()) {
        store.showToast("请先完成正文")
    } else {
        store.clearSegments()
        store.updateBody(body.value)
        store.saveScript(body.value, true)
        onSave()
    }
}
