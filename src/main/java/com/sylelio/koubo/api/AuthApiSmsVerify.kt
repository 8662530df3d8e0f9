/*
 * Sends a phone number and SMS code for checking, and maps the reply into an
 * AuthApi.SmsVerifyResult. The result reports whether a phone proof was issued, whether a face
 * step is still needed, and whether the number is registered or blocked. A non-2xx status or a
 * caught exception yields a result with every boolean false and a message.
 */
package com.sylelio.koubo.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** POST /v1/auth/sms/verify */
internal suspend fun verifySms(baseUrl: String, phone: String, code: String, api: AuthApi): AuthApi.SmsVerifyResult {
    val base = baseUrl.trimEnd('/')
    val body = JSONObject().apply {
        put("phone", phone.trim())
        put("code", code.trim())
    }.toString().toRequestBody(AuthApi.JSON)
    val request = Request.Builder().url("$base/v1/auth/sms/verify").post(body).header("Content-Type", "application/json").build()
    return try {
        api.client.newCall(request).execute().use { response ->
            val text = response.body?.string()
            // A body that is not a JSON object leaves root null rather than throwing, so the
            // defaults below apply.
            val root = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
            if (!response.isSuccessful) {
                val msg = root?.optString("message")?.takeIf { it.isNotBlank() } ?: "${response.code}"
                val err = root?.optString("error")?.takeIf { it.isNotBlank() }
                AuthApi.SmsVerifyResult(false, null, null, false, null, false, false, msg, err)
            } else {
                AuthApi.SmsVerifyResult(
                    ok = root?.optBoolean("success", false) == true,
                    phoneProof = root?.optString("phone_proof")?.takeIf { it.isNotBlank() },
                    expiresAt = root?.optString("expires_at")?.takeIf { it.isNotBlank() },
                    needFace = root?.optBoolean("need_face", true) != false,
                    phoneMasked = root?.optString("phone_masked")?.takeIf { it.isNotBlank() },
                    registered = root?.optBoolean("registered", false) == true,
                    blocked = root?.optBoolean("blocked", false) == true,
                )
            }
        }
    } catch (e: Throwable) {
        AuthApi.SmsVerifyResult(false, null, null, false, null, false, false, AuthApi.friendlyNetworkError(e), null)
    }
}
