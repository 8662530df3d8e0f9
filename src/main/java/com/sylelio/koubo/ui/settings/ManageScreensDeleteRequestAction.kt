/*
 * Delete-request click handler that acts only through the two shared states it holds.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.PortraitItem

internal class ManageScreensDeleteRequestAction(
    private val item: PortraitItem,
    private val busy: MutableState<Boolean>,
    private val pendingDeleteId: MutableState<String?>,
) : () -> Unit {
    // 只记下待删 id
    override fun invoke() {
        // A request made while busy is dropped, not queued.
        if (busy.value) return
        pendingDeleteId.value = item.id
    }
}
