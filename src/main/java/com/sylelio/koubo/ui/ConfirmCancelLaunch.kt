package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

// Coroutine body launched by the cancel dialog's confirm button.
internal class ConfirmCancelLaunch(
    private val store: DemoStore,
    private val id: String,
    private val polling: MutableState<Boolean>,
    private val job: MutableState<DemoJob?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        cancelDemoJob(store, id, { polling.value = it }, { job.value = it })
    }
}
