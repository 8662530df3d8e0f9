package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

/**
 * Portraits and profile are reloaded only after the server activation call returns without
 * throwing.
 */
internal suspend fun DemoStore.activatePortraitItem(id: String) {
    KouboApi.activatePortrait(id)
    refreshPortraits()
    refreshProfile()
}
