/*
 * Calls the API's portrait session cancel as a suspending function and returns its JSON reply.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PortraitSessionCancel : suspend (CoroutineScope) -> JSONObject {
  override suspend fun invoke(scope: CoroutineScope): JSONObject {
    return KouboApi.cancelPortraitSession()
  }
}
