/*
 * Click handler that makes one portrait item the default. It launches a coroutine that sets the
 * shared busy flag, activates the item in the store, shows a toast with success or the error
 * message, and clears busy in finally.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import com.sylelio.koubo.demo.activatePortraitItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ManageScreensActivateAction(
    private val item: PortraitItem,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val store: DemoStore,
) : () -> Unit {
    override fun invoke() {
        // Items that are already active do nothing, and so do clicks while another operation holds
        // busy.
        if (!item.active && !busy.value) {
            scope.launch {
                busy.value = true
                try {
                    store.activatePortraitItem(item.id)
                    store.showToast("已设为默认")
                } catch (error: Exception) {
                    store.showToast("设默认失败: " + error.message)
                } finally {
                    busy.value = false
                }
            }
        }
    }
}
