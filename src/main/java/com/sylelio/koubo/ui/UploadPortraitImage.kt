/*
 * Passes the given file to KouboApi.uploadPortrait and returns its JSON reply unchanged.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import java.io.File
import org.json.JSONObject

internal suspend fun uploadPortraitImage(
    file: File
): JSONObject {
    return KouboApi.uploadPortrait(file)
}
