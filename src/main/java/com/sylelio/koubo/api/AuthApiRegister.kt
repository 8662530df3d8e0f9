/*
 * Submits the phone and face proofs with a display name to create an account, and maps the reply
 * into an AuthApi.RegisterResult. On a 2xx status, ok comes from the body's "success" flag rather
 * than from the status. The token, expiry and owner fields are read independently of that flag, so
 * a reply lacking success:true still carries whatever values it sent. A non-2xx status keeps the
 * server's "error" code, while a caught exception leaves it null.
 */
package com.sylelio.koubo.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /v1/auth/register */
internal suspend fun registerAccount(
    baseUrl: String,
    phoneProof: String,
    faceProof: String,
    displayName: String,
    certifyId: String?,
    api: AuthApi,
): AuthApi.RegisterResult {
    val base = baseUrl.trimEnd('/')
    val body = JSONObject().apply {
        put("phone_proof", phoneProof)
        put("face_proof", faceProof)
        put("display_name", displayName.trim())
        // certify_id is sent only when given and not blank; otherwise the key is left out
        // entirely.
        certifyId?.takeIf { it.isNotBlank() }?.let { put("certify_id", it) }
    }.toString().toRequestBody(AuthApi.JSON)
    val request = Request.Builder().url("$base/v1/auth/register").post(body).header("Content-Type", "application/json").build()
    return try {
        api.client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            val root = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            val err = root?.optString("error")?.takeIf { it.isNotBlank() }
            if (!response.isSuccessful) {
                // Without a usable "message", the status code stands in, so a 409 reply yields
                // "409".
                val msg = root?.optString("message")?.takeIf { it.isNotBlank() } ?: "${response.code}"
                AuthApi.RegisterResult(false, null, null, null, null, null, null, msg, err)
            } else {
                val owner = root?.optJSONObject("owner")
                AuthApi.RegisterResult(
                    ok = root?.optBoolean("success", false) == true,
                    accessToken = root?.optString("access_token")?.takeIf { it.isNotBlank() },
                    expiresAt = root?.optString("expires_at")?.takeIf { it.isNotBlank() },
                    ownerId = owner?.optString("owner_id")?.takeIf { it.isNotBlank() },
                    displayName = owner?.optString("display_name")?.takeIf { it.isNotBlank() },
                    phoneMasked = owner?.optString("phone_masked")?.takeIf { it.isNotBlank() },
                    ageStatus = owner?.optString("age_status")?.takeIf { it.isNotBlank() },
                    error = err,
                )
            }
        }
    } catch (e: Throwable) {
        AuthApi.RegisterResult(false, null, null, null, null, null, null, AuthApi.friendlyNetworkError(e), null)
    }
}
