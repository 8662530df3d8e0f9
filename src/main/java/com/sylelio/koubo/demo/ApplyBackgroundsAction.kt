/*
 * Replaces the store's studio list and user background list with the two lists given at
 * construction.
 */
package com.sylelio.koubo.demo

internal class ApplyBackgroundsAction(
    private val systemList: List<WorldPacks.World>,
    private val userList: ArrayList<BackgroundItem>,
    private val store: DemoStore,
) {
    suspend fun perform() {
        store.systemStudios = systemList
        store.backgrounds = userList
    }
}
