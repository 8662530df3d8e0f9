package com.sylelio.koubo.ui.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

/**
 * Hands a picked image uri, together with the captured scope, store and states, to
 * onPortraitUriPicked.
 */
internal class PortraitUriCallback(
    private val scope: CoroutineScope,
    private val store: DemoStore,
    private val stateOne: MutableState<*>,
    private val context: Context,
    private val stateTwo: MutableState<*>,
    private val stateThree: MutableState<*>,
    private val stateFour: MutableState<*>,
    private val stateFive: MutableState<*>,
) : (Uri) -> Unit {
    /**
     * All five states share one type, so swapping them here still compiles.
     */
    override fun invoke(uri: Uri) = onPortraitUriPicked(
        scope, store, stateOne, context, stateTwo, stateThree, stateFour, stateFive, uri,
    )
}
