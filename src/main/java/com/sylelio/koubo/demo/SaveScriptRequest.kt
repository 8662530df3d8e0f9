/*
 * Saves the script text, outline and default emotion; segment JSON is sent only when segments
 * exist, otherwise null.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import org.json.JSONObject

fun saveScriptRequest(store: DemoStore, text: String): JSONObject =
    KouboApi.putScript(text, store.outline, store.defaultEmotion, store.segmentsToJson().takeIf { store.scriptSegments.isNotEmpty() })
