/*
 * Deletes one portrait on the server on the IO dispatcher, then reloads the store's portraits and
 * profile.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeletePortraitItemAction(
    private val id: String,
    private val store: DemoStore,
) {
    suspend fun perform() {
        // The refreshes run only after the delete returns, and an exception thrown here skips
        // both.
        withContext(Dispatchers.IO) { KouboApi.deletePortrait(id) }
        store.refreshPortraits()
        store.refreshProfile()
    }
}
