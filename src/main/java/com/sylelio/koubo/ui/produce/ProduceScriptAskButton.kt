package com.sylelio.koubo.ui.produce

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun ProduceScriptAskButton(
    scope: CoroutineScope,
    store: DemoStore,
    inlineAssistPrompt: MutableState<String>,
    inlineBusy: MutableState<Boolean>,
    body: MutableState<String>,
    suggest: MutableState<String>,
) {
    // onClick repeats the enabled checks because a tap can arrive before recomposition updates
    // enabled. The prompt is cleared before runAssist receives the trimmed text.
    TextButton(
        onClick = {
            val text = inlineAssistPrompt.value.trim()
            if (text.isBlank() || inlineBusy.value) return@TextButton
            inlineAssistPrompt.value = ""
            runAssist(
                scope = scope,
                busy = inlineBusy,
                store = store,
                body = body,
                suggestion = suggest,
                instruction = text,
            )
        },
        enabled = !inlineBusy.value && inlineAssistPrompt.value.isNotBlank(),
    ) { Text("问 AI") }
}
