/*
 * Sends a display-name change to the auth service and returns an AuthApi.MeResult instead of
 * throwing, covering input validation failures, HTTP error responses and exceptions raised during
 * the call.
 */
package com.sylelio.koubo.api

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun AuthApi.updateDisplayNameBlock(baseUrl: String, displayName: String): AuthApi.MeResult {
        // Trimming trailing slashes keeps the joined path single-slashed, e.g. "host/" becomes
        // "host"; a base of only slashes trims to blank and is rejected.
        val base = baseUrl.trimEnd('/')
        if (base.isBlank()) return AuthApi.MeResult(false, error = "API 地址为空")
        val trimmed = displayName.trim()
        // The limit uses String.length, which counts UTF-16 units, so a character outside the
        // Basic Multilingual Plane counts as two.
        if (trimmed.isEmpty() || trimmed.length > 32) {
            return AuthApi.MeResult(false, error = "称呼须为 1–32 个字")
        }

        val body = JSONObject().put("display_name", trimmed).toString()
            .toRequestBody(AuthApi.JSON)
        val request = Request.Builder()
            .url("$base/v1/auth/display-name")
            .post(body)
            .header("Content-Type", "application/json")
            .build()

        return runCatching {
            client.newCall(request).execute().use { resp ->
                val raw = resp.body?.string()
                // An empty or non-JSON body yields null here rather than throwing, so the error
                // branch still reaches the status-code message.
                val json = runCatching { JSONObject(raw.orEmpty()) }.getOrNull()
                if (!resp.isSuccessful) {
                    // Error text is taken from the top-level message first, then from
                    // error.message, then from the status code.
                    val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: json?.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "保存失败（${resp.code}）"
                    return@runCatching AuthApi.MeResult(false, error = msg)
                }
                // Fall back to the submitted name when the server doesn't echo one back
                val name = json?.optString("display_name")?.takeIf { it.isNotBlank() } ?: trimmed
                AuthApi.MeResult(true, displayName = name)
            }
        }.getOrElse { AuthApi.MeResult(false, error = AuthApi.friendlyNetworkError(it)) }
    }
