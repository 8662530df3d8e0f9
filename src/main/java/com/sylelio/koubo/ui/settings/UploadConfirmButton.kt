/*
 * Confirm button for the upload dialog; a click hands the scope, context, store, pending URI and
 * name, and the shared dialog and progress flags to doUpload, which does the work.
 */
package com.sylelio.koubo.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

class UploadConfirmButton(
    private val scope: CoroutineScope,
    private val context: Context,
    private val store: DemoStore,
    private val busy: MutableState<Boolean>,
    private val pendingUri: MutableState<Uri?>,
    private val uploading: MutableState<Boolean>,
    private val showUploadDialog: MutableState<Boolean>,
    private val pendingName: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                doUpload(
                    scope,
                    pendingUri,
                    context,
                    store,
                    busy,
                    uploading,
                    showUploadDialog,
                    pendingName,
                )
            },
            enabled = !busy.value,
        ) {
            Text(
                when {
                    busy.value -> "上传中…"
                    else -> "确认上传"
                }
            )
        }
    }
}
