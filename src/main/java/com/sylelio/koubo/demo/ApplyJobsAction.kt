/*
 * Replaces the store's whole job list with the list passed to the constructor.
 */
package com.sylelio.koubo.demo

internal class ApplyJobsAction(private val list: ArrayList<DemoJob>, private val store: DemoStore) {
    suspend fun perform() {
        store.jobs = list
    }
}
