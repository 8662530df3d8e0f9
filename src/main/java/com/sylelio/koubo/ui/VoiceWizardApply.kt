/*
 * Applies the chosen voice source, through applyVoicePreset when KouboApi is enabled and through
 * commitVoice otherwise. It then tries to finish onboarding and calls onDone. Errors only show a
 * toast, and busy is always cleared.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.READ_SCRIPT
import com.sylelio.koubo.demo.applyVoicePreset

private suspend fun applyVoiceSetup(store: DemoStore, onDone: () -> Unit, busy: MutableState<Boolean>,
    source: MutableState<String>, refText: MutableState<String>) {
    busy.value = true
    try {
        if (KouboApi.enabled) {
            val preset = source.value
            // A blank reference text falls back to READ_SCRIPT.
            val text = refText.value.ifBlank {
                READ_SCRIPT
            }
            store.applyVoicePreset(preset, text)
        } else {
            store.commitVoice(source.value)
        }
        store.finishOnboardingIfReady()
        onDone()
    } catch (e: Exception) {
        store.showToast(e.message ?: "失败")
    } finally {
        busy.value = false
    }
}
