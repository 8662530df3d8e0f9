/*
 * Sends a voice preset with its reference text on the IO dispatcher, then stores the text and
 * commits the voice on the main thread before reloading the profile.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DemoStore.applyVoicePreset(gender: String, text: String) {
    withContext(Dispatchers.IO) { KouboApi.applyPreset(voice = gender, refText = text) }
    withContext(Dispatchers.Main) {
        refText = text
        commitVoice(gender)
    }
    refreshProfile()
}
