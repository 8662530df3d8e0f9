/*
 * Fills the store's studios with the built-in set only when the current list is empty.
 */
package com.sylelio.koubo.demo

internal class EnsureSystemStudiosAction(private val store: DemoStore) {
    suspend fun perform() {
        if (store.systemStudios.isEmpty()) store.systemStudios = WorldPacks.studios
    }
}
