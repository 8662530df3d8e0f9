/*
 * Returns the store's login, profile, job, script and draft state to defaults and removes the
 * saved owner id from the session preferences.
 */
package com.sylelio.koubo.demo

internal class LogoutResetAction(private val store: DemoStore) {
    suspend fun perform() {
        store.loggedIn = false; store.ownerId = ""; store.phone = ""; store.phoneMasked = ""
        store.displayName = ""; store.ageStatus = ""; store.portraitUrl = ""
        store.hasPortrait = false; store.hasRefAudio = false
        store.onboardingCompleted = false; store.portraitSource = ""; store.voiceSource = ""; store.sceneId = ""
        store.jobs = emptyList(); store.activeJob = null
        store.body = ""; store.portraits = emptyList(); store.activePortraitId = ""
        // The produce flow restarts at step 1 with a fresh draft.
        store.produceDraft = ProduceDraft(); store.produceStep = 1
        store._scriptSegments = emptyList()
        // Emotion resets to "warm", not to a blank string.
        store.defaultEmotion = "warm"
        // apply() writes asynchronously, and only the owner_id key is removed.
        store.sessionPrefs.edit().remove("owner_id").apply()
    }
}
