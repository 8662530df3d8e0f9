/*
 * Resets the store to the built-in studios and an empty user background list.
 */
package com.sylelio.koubo.demo

internal class SetSystemStudiosAction(private val store: DemoStore) {
    suspend fun perform() {
        store.systemStudios = WorldPacks.studios
        store.backgrounds = emptyList()
    }
}
