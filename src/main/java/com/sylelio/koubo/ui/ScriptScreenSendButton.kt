/*
 * Sends a typed instruction to DemoStore.assist together with the current body text, and puts the
 * returned text into suggest. The button's click handler checks and clears the input, then
 * launches sendScript, which keeps busy true for the duration of the call.
 */
package com.sylelio.koubo.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun ScriptScreenSendButton(scope: CoroutineScope, store: DemoStore, ask: MutableState<String>, busy: MutableState<Boolean>, body: MutableState<String>, suggest: MutableState<String>) {
    // The lambda is rebuilt only when scope or store changes, so the state holders passed on the
    // first composition stay captured.
    val onClick = remember(scope, store) {
        {
            // Only send a non-blank instruction while no request is running; the field is cleared before launching.
            if (ask.value.isNotBlank() && !busy.value) {
                // Copied before clearing, so the coroutine gets the typed text, not "".
                val instruction = ask.value
                ask.value = ""
                scope.launch { sendScript(store, instruction, busy, body, suggest) }
            }
        }
    }
    TextButton(onClick = onClick) { }
}

/** 发送改稿指令：结果作为建议放进 [suggest]，等待用户采纳。 */
private suspend fun sendScript(
    store: DemoStore,
    instruction: String,
    busy: MutableState<Boolean>,
    body: MutableState<String>,
    suggest: MutableState<String>,
) {
    busy.value = true
    try {
        suggest.value = store.assist(body.value, instruction)
    } finally {
        // Runs even if assist throws, so busy is reset; the exception still goes to the scope.
        busy.value = false
    }
}
