/*
 * Private suspend wrapper that only awaits the store's profile refresh.
 */
package com.sylelio.koubo.ui.settings

import com.sylelio.koubo.demo.DemoStore

private suspend fun reloadProfile(store: DemoStore) {
    store.refreshProfile()
}
