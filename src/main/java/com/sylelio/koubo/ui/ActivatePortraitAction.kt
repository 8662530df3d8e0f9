package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ActivatePortraitAction(
    private val store: DemoStore,
    private val item: PortraitItem
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // If activation throws, selection and refresh are skipped and a toast tells why; a cancellation
    // is passed on. When the API is disabled, only the local steps run.
    runCatching { if (KouboApi.enabled) withContext(Dispatchers.IO) { KouboApi.activatePortrait(item.id) };
        store.selectProducePortrait(item.id);
        store.refreshPortraits() }
        .onFailure { if (it is CancellationException) throw it; store.showToast("启用失败: ${it.message ?: "请重试"}") }
  }
}
