package com.sylelio.koubo.ui.produce

/**
 * A single storyboard shot: its text, emotion label, chosen portrait and bound portrait.
 */
internal data class StoryboardShot(
    val index: Int,
    val text: String,
    val emotion: String,
    val portraitId: String,
    val boundPortraitId: String,
    val segmented: Boolean,
)
