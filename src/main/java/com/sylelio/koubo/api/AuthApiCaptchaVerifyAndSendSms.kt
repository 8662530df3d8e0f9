/*
 * Posts the phone number and the captcha verification parameter to the captcha verify endpoint on
 * the IO dispatcher, then reads back the success flag, resend cooldown and an optional debug code
 * as AuthApi.CaptchaSmsResult. HTTP errors and thrown exceptions are returned as a failed result
 * instead of being thrown.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun AuthApi.captchaVerifyAndSendSms(
        baseUrl: String,
        phone: String,
        captchaVerifyParam: String,
    ): AuthApi.CaptchaSmsResult = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + "/v1/auth/captcha/verify"
        // The phone is trimmed before sending, while the captcha parameter goes through unchanged.
        val payload = JSONObject()
            .put("phone", phone.trim())
            .put("captcha_verify_param", captchaVerifyParam)
            .toString()

        val body = payload.toRequestBody(AuthApi.JSON)
        val request = Request.Builder()
            .url(url)
            .post(body)
            .header("Content-Type", "application/json")
            .build()

        return@withContext try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                val json = runCatching { JSONObject(text ?: "") }.getOrNull()

                if (!resp.isSuccessful) {
                    // A non-2xx reply with a blank or missing message reports just the status
                    // code, e.g. "429".
                    val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "${resp.code}"
                    return@use AuthApi.CaptchaSmsResult(false, error = msg)
                }

                // success defaults to false, so a 2xx reply whose body is not JSON still counts as
                // failed.
                val success = json?.optBoolean("success", false) ?: false
                // Cooldown falls back to 60 when the field is missing or the body is not JSON,
                // e.g. a reply of {"success":true} yields cooldown 60.
                val cooldown = json?.optInt("cooldown", 60) ?: 60
                // The debug code is null unless the server sends a non-blank value.
                val debugCode = json?.optString("debug_code")?.takeIf { it.isNotBlank() }
                AuthApi.CaptchaSmsResult(success, cooldown, debugCode)
            }
        } catch (e: Throwable) {
            AuthApi.CaptchaSmsResult(
                ok = false,
                error = AuthApi.friendlyNetworkError(e)
            )
        }
    }
