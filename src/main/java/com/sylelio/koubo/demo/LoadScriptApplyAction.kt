/*
 * Copies a loaded script into the store, keeping the existing body and emotion when the new values
 * are blank.
 */
package com.sylelio.koubo.demo

import org.json.JSONArray

internal class LoadScriptApplyAction(
    private val body: String,
    private val outline: String,
    private val emotion: String,
    private val segs: JSONArray?,
    private val store: DemoStore,
) {
    suspend fun perform() {
        if (body.isNotBlank()) store.body = body
        // The outline is always overwritten, even with a blank string.
        store.outline = outline
        if (emotion.isNotBlank()) store.defaultEmotion = emotion
        // A null or empty segment array leaves the current segments and their persisted copy
        // untouched.
        if (segs != null && segs.length() > 0) {
            store._scriptSegments = store.parseSegments(segs)
            store.persistSegments()
        }
    }
}
