/*
 * Asks the server to retry one slice, then returns the job's polled state.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

suspend fun retrySliceAndPoll(store: DemoStore, jobId: String, segmentIndex: Int): DemoJob? {
    KouboApi.retrySlice(jobId, segmentIndex)
    return store.pollJob(jobId)
}
