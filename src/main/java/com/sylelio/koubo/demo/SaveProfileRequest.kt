/*
 * Sends the store's profile fields; the onboarded flag is true only when requested and `ready()`,
 * otherwise null.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import org.json.JSONObject

fun saveProfileRequest(store: DemoStore, markOnboardedIfReady: Boolean): JSONObject =
    KouboApi.putProfile(
        store.displayName,
        store.cameraPrompt,
        store.refText,
        if (markOnboardedIfReady && store.ready()) true else null,
    )
