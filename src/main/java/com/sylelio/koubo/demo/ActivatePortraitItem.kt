/*
 * Activates a portrait on the server on the IO dispatcher, then reloads the portrait list and the
 * profile.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoStore.activatePortraitItem(id: String) {
    withContext(Dispatchers.IO) { KouboApi.activatePortrait(id) }
    refreshPortraits()
    refreshProfile()
}
