/*
 * Asks the server for the current account and maps the reply into an AuthApi.MeResult. A blank
 * base URL, a non-2xx status and a caught exception each yield a result whose first flag is false
 * and which carries a message. A 2xx reply yields true plus the owner fields, each null when
 * absent or blank.
 */
package com.sylelio.koubo.api

import okhttp3.Request
import org.json.JSONObject

/** GET /v1/auth/me */
internal suspend fun fetchMe(baseUrl: String, api: AuthApi): AuthApi.MeResult {
    val base = baseUrl.trimEnd('/')
    // A base made only of slashes, such as "//", trims to empty and fails here with an empty
    // message, without any network call.
    if (base.isBlank()) {
        return AuthApi.MeResult(
            false,
            null,
            null,
            null,
            null,
            "",
        )
    }
    val request = Request.Builder().url("$base/v1/auth/me").get().build()
    return try {
        api.client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // A body that is not a JSON object gives a null root instead of an exception, so every
            // parsed field comes out null.
            val root = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (!response.isSuccessful) {
                val msg = root?.optString("message")?.takeIf { it.isNotBlank() } ?: "${response.code}"
                AuthApi.MeResult(
                    false,
                    null,
                    null,
                    null,
                    null,
                    msg,
                )
            } else {
                // Owner fields come from a nested "owner" object when present, otherwise from the
                // top level of the reply.
                val owner = root?.optJSONObject("owner") ?: root
                AuthApi.MeResult(
                    true,
                    owner?.optString("owner_id")?.takeIf { it.isNotBlank() },
                    owner?.optString("display_name")?.takeIf { it.isNotBlank() },
                    owner?.optString("phone_masked")?.takeIf { it.isNotBlank() },
                    owner?.optString("age_status")?.takeIf { it.isNotBlank() },
                    null,
                )
            }
        }
    } catch (e: Throwable) {
        AuthApi.MeResult(
            false,
            null,
            null,
            null,
            null,
            AuthApi.friendlyNetworkError(e),
        )
    }
}
