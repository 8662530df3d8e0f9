/*
 * Applies a gender preset to the portrait, commits that gender on the main thread, then reloads
 * the profile.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoStore.applyPortraitPreset(gender: String) {
    // A blank display name falls back to one of two fixed labels, and any gender other than "male"
    // gets the second.
    val name = displayName.ifBlank { if (gender == "male") "系统男生" else "系统女生" }
    KouboApi.applyPreset(gender, displayName = name)
    withContext(Dispatchers.Main) { commitPortrait(gender) }
    refreshProfile()
}
