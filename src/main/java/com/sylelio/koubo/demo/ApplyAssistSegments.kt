/*
 * Parses the suggested segments and applies them to the store; the caller's flag is set true only
 * after both steps return.
 */
package com.sylelio.koubo.demo

import kotlin.jvm.internal.Ref

import org.json.JSONArray

internal suspend fun DemoStore.applyAssistSegments(suggested: JSONArray, applied: Ref.BooleanRef) {
    val parsed = parseSegments(suggested)
    applySuggestedSegments(parsed)
    applied.element = true
}
