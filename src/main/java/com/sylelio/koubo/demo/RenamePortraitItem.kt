/*
 * Renames a portrait using the trimmed name, then reloads portraits.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

suspend fun renamePortraitItem(store: DemoStore, id: String, name: String) {
    KouboApi.renamePortrait(id, name.trim())
    store.refreshPortraits()
}
