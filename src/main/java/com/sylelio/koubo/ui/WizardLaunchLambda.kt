/*
 * Holds what starting the portrait wizard needs, two result launchers and a context among them,
 * and exposes it as a no-argument function that forwards it all to launchWizardAction.
 */
package com.sylelio.koubo.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import android.content.Context
import android.net.Uri
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

private class WizardLaunchLambda(
    private val scope: CoroutineScope,
    private val launcher: ManagedActivityResultLauncher<String, Uri?>,
    private val firstState: MutableState<PortraitWizardStage?>,
    private val store: DemoStore,
    private val onDone: () -> Unit,
    private val secondState: MutableState<Boolean>,
    private val thirdState: MutableState<Boolean>,
    private val fourthState: MutableState<Uri?>,
    private val fifthState: MutableState<Int?>,
    private val sixthState: MutableState<PortraitSourceResult?>,
    private val seventhState: MutableState<Boolean>,
    private val context: Context,
    private val secondLauncher: ManagedActivityResultLauncher<String?, Uri?>
) : () -> Unit {
  /**
   * launcher takes a String input and secondLauncher a nullable String, and both yield a nullable
   * Uri; scope comes before launcher here, which is the reverse of WizardConfirmLambda.
   */
  override fun invoke() {
    launchWizardAction(scope, launcher, firstState, store, onDone, secondState, thirdState, fourthState, fifthState, sixthState, seventhState, context, secondLauncher)
  }
}
