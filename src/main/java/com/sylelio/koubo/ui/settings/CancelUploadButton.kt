/*
 * Cancel button for the upload dialog; a click hides the dialog and clears the pending URI,
 * discarding the chosen file.
 */
package com.sylelio.koubo.ui.settings

import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class CancelUploadButton(
    private val busy: MutableState<Boolean>,
    private val showUploadDialog: MutableState<Boolean>,
    private val pendingUri: MutableState<Uri?>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                showUploadDialog.value = false
                pendingUri.value = null
            },
            enabled = !busy.value,
        ) {
            Text("取消")
        }
    }
}
