/*
 * Posts the phone proof to the login endpoint on the IO dispatcher and converts the reply into a
 * LoginResult, catching exceptions from the call as friendlyNetworkError text. A non-2xx reply
 * takes the server message or, if it is blank or absent, defaultLoginError built from the error
 * code and HTTP status. A 2xx reply reads the token, expiry and nested owner fields, each blank
 * value becoming null.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 登录：POST /v1/auth/login
 * body: { phone_proof }
 * 成功：200 { success, access_token, expires_at, owner:{...} }
 * 失败：非 2xx { error, message }
 */
suspend fun AuthApi.login(baseUrl: String, phoneProof: String): AuthApi.LoginResult = withContext(Dispatchers.IO) {
    val base = baseUrl.trimEnd('/')
    val bodyJson = JSONObject().put("phone_proof", phoneProof).toString()
    val req = Request.Builder()
        .url("$base/v1/auth/login")
        .post(bodyJson.toRequestBody(AuthApi.JSON))
        .header("Content-Type", "application/json")
        .build()
    runCatching {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // An empty or unparsable body leaves obj null, so a 2xx reply without JSON yields
            // ok=false with an empty error string.
            val obj = runCatching { JSONObject(text ?: "") }.getOrNull()
            val code = obj?.optString("error")?.takeIf { it.isNotBlank() }
            if (!resp.isSuccessful) {
                AuthApi.LoginResult(
                    ok = false,
                    error = obj?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: AuthApi.defaultLoginError(code, resp.code),
                    errorCode = code,
                )
            } else {
                // If owner is absent or not an object, all four owner fields stay null.
                val owner = obj?.optJSONObject("owner")
                // A 2xx reply whose success flag is false or missing still fails: ok is false and
                // error is the server message or an empty string; only success=true makes error
                // null.
                AuthApi.LoginResult(
                    ok = obj?.optBoolean("success", false) == true,
                    accessToken = obj?.optString("access_token")?.takeIf { it.isNotBlank() },
                    expiresAt = obj?.optString("expires_at")?.takeIf { it.isNotBlank() },
                    ownerId = owner?.optString("owner_id")?.takeIf { it.isNotBlank() },
                    displayName = owner?.optString("display_name")?.takeIf { it.isNotBlank() },
                    phoneMasked = owner?.optString("phone_masked")?.takeIf { it.isNotBlank() },
                    ageStatus = owner?.optString("age_status")?.takeIf { it.isNotBlank() },
                    error = if (obj?.optBoolean("success", false) == true) null
                    else obj?.optString("message")?.takeIf { it.isNotBlank() } ?: "",
                    errorCode = code,
                )
            }
        }
    }.getOrElse { e ->
        AuthApi.LoginResult(false, error = AuthApi.friendlyNetworkError(e))
    }
}
