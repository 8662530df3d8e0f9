/*
 * Pairs result text with a flag saying whether segments were applied, which defaults to false.
 */
package com.sylelio.koubo.demo

data class AssistResult(
    val text: String,
    val segmentsApplied: Boolean = false
)
