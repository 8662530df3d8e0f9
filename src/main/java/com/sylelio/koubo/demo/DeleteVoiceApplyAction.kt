/*
 * Applies a profile JSON object to the store, marks onboarding complete and clears the voice
 * source.
 */
package com.sylelio.koubo.demo

import org.json.JSONObject

internal class DeleteVoiceApplyAction(private val p: JSONObject, private val store: DemoStore) {
    suspend fun perform() {
        store.applyProfile(p)
        store.onboardingCompleted = true
        store.voiceSource = ""
    }
}
