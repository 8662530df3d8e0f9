/*
 * Probes GET /health on the IO dispatcher and returns true only for a 2xx reply; a blank base URL
 * or any exception gives false.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/** GET /health。失败返回 false。 */
suspend fun AuthApi.health(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
    val base = baseUrl.trimEnd('/')
    if (base.isBlank()) return@withContext false
    runCatching {
        val req = Request.Builder().url("$base/health").get().build()
        client.newCall(req).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
