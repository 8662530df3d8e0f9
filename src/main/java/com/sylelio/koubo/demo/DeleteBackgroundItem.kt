/*
 * Deletes a background on the server, then reloads the background list.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

internal suspend fun DemoStore.deleteBackgroundItem(id: String) {
    KouboApi.deleteBackground(id)
    refreshBackgrounds()
}
