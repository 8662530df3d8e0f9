/*
 * Wraps activating one portrait by its id as a suspending function that returns the API's JSON
 * reply.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.PortraitItem
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PortraitActivation(
    private val item: PortraitItem
) : suspend (CoroutineScope) -> JSONObject {
  override suspend fun invoke(scope: CoroutineScope): JSONObject {
    // Runs on the caller's dispatcher, with no switch to IO here.
    return KouboApi.activatePortrait(item.id)
  }
}
