/*
 * Packs what confirming the portrait wizard needs into a no-argument function object; a call only
 * forwards it all to confirmWizardAction.
 */
package com.sylelio.koubo.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

private class WizardConfirmLambda(
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val scope: CoroutineScope,
    private val firstState: MutableState<PortraitWizardStage?>,
    private val store: DemoStore,
    private val onDone: () -> Unit,
    private val secondState: MutableState<Boolean>,
    private val thirdState: MutableState<Boolean>,
    private val fourthState: MutableState<Boolean>
) : () -> Unit {
  /**
   * Each call passes the same captured objects, so writes made through the MutableState references
   * show up in the caller's Compose state.
   */
  override fun invoke() {
    confirmWizardAction(launcher, scope, firstState, store, onDone, secondState, thirdState, fourthState)
  }
}
