/*
 * When a portrait is known but the list is empty, seeds one demo item with the current preview URL
 * and selects it.
 */
package com.sylelio.koubo.demo

fun refreshPortraitsDemo(store: DemoStore) {
    if (!store.hasPortrait || store.portraits.isNotEmpty()) return
    store.portraits = listOf(PortraitItem("demo", "演示形象", store.portraitUrl, true))
    store.activePortraitId = "demo"
    if (store.produceDraft.portraitId.isBlank()) {
        store.produceDraft = store.produceDraft.copy(portraitId = "demo")
    }
}
