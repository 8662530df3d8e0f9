/*
 * Applies a refreshed profile JSON to the store through `applyProfile`.
 */
package com.sylelio.koubo.demo

import org.json.JSONObject

fun applyRefreshedProfile(store: DemoStore, p: JSONObject) {
    store.applyProfile(p)
}
