/*
 * Saves the chosen scene and camera to the store and calls onDone only if that save succeeds; busy
 * is cleared in finally on both outcomes.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState

import com.sylelio.koubo.demo.DemoStore

private fun produceScene(store: DemoStore, onDone: () -> Unit, busy: MutableState<Boolean>,
    selected: MutableState<String>, camera: MutableState<String>) {
    busy.value = true
    try {
        store.setProduceScene(selected.value, camera.value)
        onDone()
    } catch (e: Exception) { store.showToast(e.message ?: "失败") }
    finally { busy.value = false }
}
