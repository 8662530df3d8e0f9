/*
 * Sends a face-verification start request and turns the reply into a FaceStartResult without
 * letting errors from the call escape. The body carries the name trimmed and the ID number trimmed
 * and uppercased, and it is posted synchronously on the IO dispatcher through the shared client. A
 * non-2xx reply gives ok=false with the server message or a status fallback, and a 2xx reply maps
 * each field, with blank values becoming null.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 人脸认证发起：POST /v1/auth/face/start
 * body: { phone_proof, real_name, id_number, meta_info, certify_url_type }
 *   - real_name: 姓名（去首尾空格）
 *   - id_number: 证件号（去首尾空格 + 转大写）
 * 成功：200 { success, certify_id, certify_url, vendor, hint }
 * 失败：非 2xx { error, message }
 */
suspend fun AuthApi.faceStart(
    baseUrl: String,
    phoneProof: String,
    realName: String,
    idNumber: String,
    metaInfo: String,
    certifyUrlType: String,
): AuthApi.FaceStartResult = withContext(Dispatchers.IO) {
    val base = baseUrl.trimEnd('/')
    val bodyJson = JSONObject()
        .put("phone_proof", phoneProof)
        .put("real_name", realName.trim())
        .put("id_number", idNumber.trim().uppercase())
        .put("meta_info", metaInfo)
        .put("certify_url_type", certifyUrlType)
        .toString()
    val req = Request.Builder()
        .url("$base/v1/auth/face/start")
        .post(bodyJson.toRequestBody(AuthApi.JSON))
        .header("Content-Type", "application/json")
        .build()
    // Exceptions from executing the call or reading the body become a failed result carrying
    // friendlyNetworkError text.
    runCatching {
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string()
            // A missing or non-JSON body leaves obj null instead of throwing, so each field read
            // below falls back to null or false.
            val obj = runCatching { JSONObject(text ?: "") }.getOrNull()
            val code = obj?.optString("error")?.takeIf { it.isNotBlank() }
            if (!resp.isSuccessful) {
                // For a 500 with an empty body, no message is found and error becomes the fallback
                // text containing 500.
                AuthApi.FaceStartResult(
                    ok = false,
                    error = obj?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "实人认证发起失败（${resp.code}）",
                    errorCode = code,
                )
            } else {
                // 缺失或空白的字段记为 null
                AuthApi.FaceStartResult(
                    ok = obj?.optBoolean("success", false) == true,
                    certifyId = obj?.optString("certify_id")?.takeIf { it.isNotBlank() },
                    certifyUrl = obj?.optString("certify_url")?.takeIf { it.isNotBlank() },
                    vendor = obj?.optString("vendor")?.takeIf { it.isNotBlank() },
                    hint = obj?.optString("hint")?.takeIf { it.isNotBlank() },
                )
            }
        }
    }.getOrElse { e ->
        AuthApi.FaceStartResult(false, error = AuthApi.friendlyNetworkError(e))
    }
}
