/*
 * Turns a received Uri into a call to handleWizardUri together with the captured wizard state, as
 * a one-argument function object.
 */
package com.sylelio.koubo.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import kotlinx.coroutines.CoroutineScope

private class WizardUriLambda(
    private val scope: CoroutineScope,
    private val store: DemoStore,
    private val context: Context,
    private val firstState: MutableState<Uri?>,
    private val secondState: MutableState<Uri?>,
    private val thirdState: MutableState<Uri?>,
    private val floatState: MutableFloatState,
    private val fourthState: MutableState<String>,
    private val fifthState: MutableState<Int>,
    private val sixthState: MutableState<String>
) : (Uri) -> Unit {
  /**
   * The Uri p1 goes last, after the other values in constructor order, so handleWizardUri gets
   * each state in the same position it has here.
   */
  override fun invoke(p1: Uri) {
    handleWizardUri(scope, store, context, firstState, secondState, thirdState, floatState, fourthState, fifthState, sixthState, p1)
  }
}
