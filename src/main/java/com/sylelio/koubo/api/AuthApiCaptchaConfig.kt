/*
 * Fetches the captcha settings from the auth server's config endpoint on the IO dispatcher and
 * maps the JSON reply into AuthApi.CaptchaConfig. Non-2xx replies and thrown exceptions both come
 * back as a CaptchaConfig with ok=false and an error text rather than as an exception.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun AuthApi.captchaConfig(baseUrl: String): AuthApi.CaptchaConfig = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed, so a base ending in "/" or "//" still gives one slash
        // before the path.
        val url = baseUrl.trimEnd('/') + "/v1/auth/captcha/config"
        val request = Request.Builder().url(url).get().build()

        return@withContext try {
            client.newCall(request).execute().use { resp ->
                val text = resp.body?.string()
                // A missing body or non-JSON text leaves json null, so every field below falls
                // back to its default instead of throwing.
                val json = runCatching { JSONObject(text ?: "") }.getOrNull()

                if (!resp.isSuccessful) {
                    // A blank or absent message falls back to the HTTP status code, e.g. a 503
                    // with no body gives the error "503".
                    val msg = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "${resp.code}"
                    return@use AuthApi.CaptchaConfig(false, error = msg)
                }

                // ok mirrors the server's enabled flag, so a disabled captcha comes back as
                // ok=false with no error passed.
                val enabled = json?.optBoolean("enabled", false) ?: false
                val vendor = json?.optString("vendor") ?: ""
                // Blank strings become null, so callers can treat absent and empty optional fields
                // alike.
                val sceneId = json?.optString("scene_id")?.takeIf { it.isNotBlank() }
                val prefix = json?.optString("prefix")?.takeIf { it.isNotBlank() }
                val region = json?.optString("region")?.takeIf { it.isNotBlank() }
                val scriptUrl = json?.optString("script_url")?.takeIf { it.isNotBlank() }
                val captchaAppId = json?.optString("captcha_app_id")?.takeIf { it.isNotBlank() }

                AuthApi.CaptchaConfig(
                    ok = enabled,
                    vendor = vendor,
                    sceneId = sceneId,
                    prefix = prefix,
                    region = region,
                    scriptUrl = scriptUrl,
                    captchaAppId = captchaAppId,
                )
            }
        } catch (e: Throwable) {
            AuthApi.CaptchaConfig(
                ok = false,
                error = AuthApi.friendlyNetworkError(e)
            )
        }
}
