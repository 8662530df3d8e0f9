/*
 * Queries the face verification result for a certify id with a GET on the IO dispatcher and maps
 * the JSON reply into AuthApi.FaceResultResult. Non-2xx replies become ok=false carrying the
 * server message or the status code. Thrown exceptions become a failed result whose error text
 * comes from AuthApi.friendlyNetworkError.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

suspend fun AuthApi.faceResult(baseUrl: String, certifyId: String): AuthApi.FaceResultResult = withContext(Dispatchers.IO) {
        val url = baseUrl.trimEnd('/') + "/v1/auth/face/result?certify_id=" + certifyId

        val request = Request.Builder()
            .url(url)
            .get()
            .build()

        return@withContext try {
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string()
                val json = runCatching { JSONObject(body ?: "") }.getOrNull()

                if (!resp.isSuccessful) {
                    return@use AuthApi.FaceResultResult(
                        ok = false,
                        error = json?.optString("message")?.takeIf { it.isNotBlank() } ?: "${resp.code}"
                    )
                }

                val success = json?.optBoolean("success", false) ?: false
                // Status defaults to "pending" when absent or when the body is unparseable, so a
                // 2xx reply with an empty body reads as success=false with status pending.
                val status = json?.optString("status", "pending") ?: "pending"
                val cid = json?.optString("certify_id")?.takeIf { it.isNotBlank() }
                // age_ok defaults to false, so a missing flag is treated as not passed.
                val ageOk = json?.optBoolean("age_ok", false) ?: false
                // The face proof, message and masked phone become null when blank, the same as the
                // certify id.
                val proof = json?.optString("face_proof")?.takeIf{ it.isNotBlank() }
                val msg = json?.optString("message")?.takeIf { it.isNotBlank() }
                val masked = json?.optString("phone_masked")?.takeIf{ it.isNotBlank() }

                // The positional arguments must follow the FaceResultResult constructor order:
                // success, status, certify id, age flag, proof, masked phone.
                AuthApi.FaceResultResult(success, status, cid, ageOk, proof, masked, message = msg)
            }
        }catch (e: Throwable) {
            AuthApi.FaceResultResult(
                false,
                error = AuthApi.friendlyNetworkError(e)
            )
        }
    }
