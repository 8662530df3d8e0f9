/*
 * Asks the API on the IO dispatcher to cancel the portrait session, then sets the three shared UI
 * states to fixed values.
 */
package com.sylelio.koubo.ui

import androidx.compose.runtime.MutableState
import com.sylelio.koubo.api.KouboApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PortraitSessionReset(
    private val stuck: MutableState<Boolean>,
    private val stage: MutableState<String>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Failures from the cancel call are caught, so the state writes below run whether or not it
    // succeeded.
    runCatching { withContext(Dispatchers.IO) { KouboApi.cancelPortraitSession() } }; stuck.value = false;
        stage.value = "source";
        busy.value = false
  }
}
