/*
 * Ends the session by posting an empty JSON object to the logout endpoint on the IO dispatcher,
 * returning true only for a 2xx reply; a blank base URL or any exception gives false.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 退出登录：POST /v1/auth/logout
 * header: Authorization: Bearer <accessToken>（仅在 accessToken 非空白时携带）
 */
suspend fun AuthApi.logout(baseUrl: String, accessToken: String?): Boolean = withContext(Dispatchers.IO) {
    val base = baseUrl.trimEnd('/')
    if (base.isBlank()) return@withContext false
    val builder = Request.Builder()
        .url("$base/v1/auth/logout")
        .post("{}".toRequestBody(AuthApi.JSON))
        .header("Content-Type", "application/json")
    // A null or blank token sends the request with no Authorization header at all.
    if (!accessToken.isNullOrBlank()) {
        builder.header("Authorization", "Bearer $accessToken")
    }
    runCatching {
        client.newCall(builder.build()).execute().use { it.isSuccessful }
    }.getOrDefault(false)
}
