/*
 * Commits a list of portrait indexes through the API and passes the first index again; an empty
 * list throws from first() before any call.
 */
package com.sylelio.koubo.ui

import com.sylelio.koubo.api.KouboApi
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class PortraitBatchCommit(
    private val indexes: List<Int>
) : suspend (CoroutineScope) -> JSONObject {
  override suspend fun invoke(scope: CoroutineScope): JSONObject {
    return KouboApi.commitPortraitBatch(indexes, indexes.first())
  }
}
