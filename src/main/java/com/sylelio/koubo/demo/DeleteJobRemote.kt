/*
 * Deletes a job remotely and returns its JSON reply without changing the store.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi

import org.json.JSONObject

internal fun deleteJobRemote(id: String): JSONObject {
    return KouboApi.deleteJob(id)
}
