/*
 * Forwards to KouboApi.startPortraitVariants and returns its JSON response without further
 * handling.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import org.json.JSONObject

internal suspend fun startVariants(
): JSONObject {
    return KouboApi.startPortraitVariants()
}
