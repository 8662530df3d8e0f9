/*
 * Bundles the state that an image-picker result needs and forwards each picked Uri, together with
 * all of that state, to onPortraitUriPicked. This lets the picker callback be a single function of
 * Uri.
 */
package com.sylelio.koubo.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

/**
 * Each field goes to onPortraitUriPicked in constructor order, with the Uri added last.
 */
internal class PortraitUriCallback(
    private val scope: CoroutineScope,
    private val store: DemoStore,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val pendingUri: MutableState<Uri?>,
    private val pendingName: MutableState<String>,
    private val showUploadDialog: MutableState<Boolean>,
    private val uploading: MutableState<Boolean>,
) : (Uri?) -> Unit {
    /**
     * A cancelled picker gives null, which onPortraitUriPicked ignores.
     */
    override fun invoke(uri: Uri?) = onPortraitUriPicked(
        scope, store, busy, context, pendingUri, pendingName, showUploadDialog, uploading, uri,
    )
}
