/*
 * Wraps an authentication server's HTTP endpoints as suspend functions. Each runs a blocking
 * OkHttp call on the IO dispatcher and turns every response or exception into a plain result
 * object instead of throwing. Each call builds its URL from a caller-supplied base URL with
 * trailing slashes trimmed, sends a small JSON body, parses the reply with org.json, and maps
 * blank or missing string fields to null. The results chain through a sign-up flow: the phone
 * proof from smsVerify feeds login, faceStart and register, the certify id from faceStart feeds
 * faceResult, and its face proof feeds register. Companion helpers supply the JSON media type, the
 * local-host test and the fallback error texts.
 */
package com.sylelio.koubo.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The client defaults to the shared HttpClient.client; every request in this class goes through
 * whichever client is passed, and it is never reconfigured here.
 */
class AuthApi(internal val client: OkHttpClient = HttpClient.client) {

    /**
     * ok comes from the body's own flag, not from the HTTP status, and each optional field is null
     * when the reply omits it or leaves it blank.
     */
    data class CaptchaConfig(
        val ok: Boolean,
        val vendor: String = "",
        val sceneId: String? = null,
        val prefix: String? = null,
        val region: String? = null,
        val scriptUrl: String? = null,
        val captchaAppId: String? = null,
        val error: String? = null,
    )

    /**
     * cooldownSec falls back to 60 both when the constructor omits it and when the reply lacks the
     * field.
     */
    data class CaptchaSmsResult(
        val ok: Boolean,
        val cooldownSec: Int = 60,
        val debugCode: String? = null,
        val error: String? = null,
    )

    /**
     * needFace defaults to true, so a reply without that field is treated as still needing the
     * face step; registered and blocked default to false.
     */
    data class SmsVerifyResult(
        val ok: Boolean,
        val phoneProof: String? = null,
        val expiresAt: String? = null,
        val needFace: Boolean = true,
        val phoneMasked: String? = null,
        val registered: Boolean = false,
        val blocked: Boolean = false,
        val error: String? = null,
        val errorCode: String? = null,
    )

    data class FaceStartResult(
        val ok: Boolean,
        val certifyId: String? = null,
        val certifyUrl: String? = null,
        val vendor: String? = null,
        val hint: String? = null,
        val error: String? = null,
        val errorCode: String? = null,
    )

    /**
     * status defaults to "pending", which faceResult also uses when a 200 reply has no status
     * field.
     */
    data class FaceResultResult(
        val ok: Boolean,
        val status: String = "pending",
        val certifyId: String? = null,
        val ageOk: Boolean = false,
        val faceProof: String? = null,
        val phoneMasked: String? = null,
        val message: String? = null,
        val error: String? = null,
    )

    /**
     * On failure only error and errorCode are set; the token and profile fields stay null.
     */
    data class LoginResult(
        val ok: Boolean,
        val accessToken: String? = null,
        val expiresAt: String? = null,
        val ownerId: String? = null,
        val displayName: String? = null,
        val phoneMasked: String? = null,
        val ageStatus: String? = null,
        val error: String? = null,
        val errorCode: String? = null,
    )

    /**
     * Same shape as LoginResult; on failure only error and errorCode are set.
     */
    data class RegisterResult(
        val ok: Boolean,
        val accessToken: String? = null,
        val expiresAt: String? = null,
        val ownerId: String? = null,
        val displayName: String? = null,
        val phoneMasked: String? = null,
        val ageStatus: String? = null,
        val error: String? = null,
        val errorCode: String? = null,
    )

    /**
     * Shared by me and updateDisplayName; on failure only error is set.
     */
    data class MeResult(
        val ok: Boolean,
        val ownerId: String? = null,
        val displayName: String? = null,
        val phoneMasked: String? = null,
        val ageStatus: String? = null,
        val error: String? = null,
    )

    /**
     * Returns true only for a 2xx reply to GET /health; any exception, including a malformed base
     * URL rejected by Request.Builder, yields false.
     */
    suspend fun health(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                Request.Builder().url("${baseUrl.trimEnd('/')}/health").build(),
            ).execute()
            // use closes the response even though only the status is read, so the connection is
            // released.
            resp.use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Unlike login and the other status-checking calls, the HTTP status is ignored here; success
     * depends only on the body's ok field, so an error reply whose JSON lacks ok gives ok = false.
     */
    suspend fun captchaConfig(baseUrl: String): CaptchaConfig = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                Request.Builder().url("${baseUrl.trimEnd('/')}/auth/captcha-config").build(),
            ).execute()
            resp.use {
                // A null body parses as an empty object, leaving every field at its default; a
                // non-JSON body throws and lands in the catch.
                val root = JSONObject(it.body?.string() ?: "{}")
                CaptchaConfig(
                    ok = root.optBoolean("ok", false),
                    vendor = root.optString("vendor", ""),
                    sceneId = root.optString("sceneId").takeIf { s -> s.isNotBlank() },
                    prefix = root.optString("prefix").takeIf { s -> s.isNotBlank() },
                    region = root.optString("region").takeIf { s -> s.isNotBlank() },
                    scriptUrl = root.optString("scriptUrl").takeIf { s -> s.isNotBlank() },
                    captchaAppId = root.optString("captchaAppId").takeIf { s -> s.isNotBlank() },
                    error = root.optString("error").takeIf { s -> s.isNotBlank() },
                )
            }
        } catch (e: Exception) {
            // e.message can be null, so error may be null even though ok is false.
            CaptchaConfig(ok = false, vendor = "", error = e.message)
        }
    }

    /**
     * The phone number and captcha token travel in one request; the same endpoint checks the
     * captcha and sends the SMS.
     */
    suspend fun captchaVerifyAndSendSms(
        baseUrl: String,
        phone: String,
        captchaVerifyParam: String,
    ): CaptchaSmsResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("phone", phone)
                put("captchaVerifyParam", captchaVerifyParam)
                // allowInsecureDev is true only when the base URL contains one of the local-host
                // strings tested by allowsDevCaptcha.
                put("allowInsecureDev", allowsDevCaptcha(baseUrl))
            }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/captcha-sms")
                    .post(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                // As with captchaConfig, the outcome comes from the body's ok flag rather than the
                // status code.
                CaptchaSmsResult(
                    ok = root.optBoolean("ok", false),
                    cooldownSec = root.optInt("cooldownSec", 60),
                    debugCode = root.optString("debugCode").takeIf { s -> s.isNotBlank() },
                    error = root.optString("error").takeIf { s -> s.isNotBlank() },
                )
            }
        } catch (e: Exception) {
            // A null exception message falls back to a fixed default text here, not to
            // friendlyNetworkError.
            CaptchaSmsResult(ok = false, error = e.message ?: "验证码发送失败")
        }
    }

    /**
     * On success the phoneProof in the result is the token later passed to login, faceStart and
     * register.
     */
    suspend fun smsVerify(
        baseUrl: String,
        phone: String,
        code: String,
    ): SmsVerifyResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("phone", phone)
                put("code", code)
            }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/sms-verify")
                    .post(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                // Every field is read from the body regardless of HTTP status; needFace falls back
                // to true and registered and blocked to false when missing.
                SmsVerifyResult(
                    ok = root.optBoolean("ok", false),
                    phoneProof = root.optString("phoneProof").takeIf { s -> s.isNotBlank() },
                    expiresAt = root.optString("expiresAt").takeIf { s -> s.isNotBlank() },
                    needFace = root.optBoolean("needFace", true),
                    phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                    registered = root.optBoolean("registered", false),
                    blocked = root.optBoolean("blocked", false),
                    error = root.optString("error").takeIf { s -> s.isNotBlank() },
                    errorCode = root.optString("errorCode").takeIf { s -> s.isNotBlank() },
                )
            }
        } catch (e: Exception) {
            SmsVerifyResult(ok = false, error = e.message ?: "验证失败")
        }
    }

    /**
     * Exchanges a phone proof for an access token; success requires exactly HTTP 200, so any other
     * 2xx code is reported as a failure.
     */
    suspend fun login(baseUrl: String, phoneProof: String): LoginResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply { put("phoneProof", phoneProof) }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/login")
                    .post(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                // The body is parsed before the status is checked, so a non-JSON error page throws
                // JSONException and is reported through the catch rather than through
                // defaultLoginError.
                val root = JSONObject(it.body?.string() ?: "{}")
                if (it.code == 200) {
                    LoginResult(
                        ok = true,
                        accessToken = root.optString("accessToken").takeIf { s -> s.isNotBlank() },
                        expiresAt = root.optString("expiresAt").takeIf { s -> s.isNotBlank() },
                        ownerId = root.optString("ownerId").takeIf { s -> s.isNotBlank() },
                        displayName = root.optString("displayName").takeIf { s -> s.isNotBlank() },
                        phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                        ageStatus = root.optString("ageStatus").takeIf { s -> s.isNotBlank() },
                    )
                } else {
                    // The empty fallback turns a missing errorCode into "", which
                    // defaultLoginError treats as an unknown code.
                    val code = root.optString("errorCode", "")
                    // The server's error text wins when the key is present; the fallback applies
                    // only when it is absent. For example, errorCode "need_register" with status
                    // 403 gives the register prompt, while no code with status 500 gives the
                    // generic text ending in (500).
                    LoginResult(
                        ok = false,
                        error = root.optString("error", defaultLoginError(code, it.code)),
                        errorCode = code.takeIf { s -> s.isNotBlank() },
                    )
                }
            }
        } catch (e: Exception) {
            // Transport failures and parse failures both go through friendlyNetworkError, so a
            // JSONException message can surface unchanged.
            LoginResult(ok = false, error = friendlyNetworkError(e))
        }
    }

    /**
     * Starts face verification for the person given by realName and idNumber, authorised by the
     * phone proof; the returned certifyId is what faceResult queries.
     */
    suspend fun faceStart(
        baseUrl: String,
        phoneProof: String,
        realName: String,
        idNumber: String,
        metaInfo: String = "",
        certifyUrlType: String = "H5",
    ): FaceStartResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("phoneProof", phoneProof)
                put("realName", realName)
                put("idNumber", idNumber)
                // A blank metaInfo is left out of the body rather than sent as an empty string.
                if (metaInfo.isNotBlank()) put("metaInfo", metaInfo)
                put("certifyUrlType", certifyUrlType)
            }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/face-start")
                    .post(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                if (it.code == 200) {
                    FaceStartResult(
                        ok = true,
                        certifyId = root.optString("certifyId").takeIf { s -> s.isNotBlank() },
                        certifyUrl = root.optString("certifyUrl").takeIf { s -> s.isNotBlank() },
                        vendor = root.optString("vendor").takeIf { s -> s.isNotBlank() },
                        hint = root.optString("hint").takeIf { s -> s.isNotBlank() },
                    )
                } else {
                    val code = root.optString("errorCode", "")
                    // Without a server error text, the fallback message includes the HTTP status
                    // code.
                    FaceStartResult(
                        ok = false,
                        error = root.optString("error", "实人认证启动失败（${it.code}）"),
                        errorCode = code.takeIf { s -> s.isNotBlank() },
                    )
                }
            }
        } catch (e: Exception) {
            FaceStartResult(ok = false, error = friendlyNetworkError(e))
        }
    }

    /**
     * Reads the state of one face verification by certifyId; the faceProof from a successful reply
     * is the value register expects.
     */
    suspend fun faceResult(baseUrl: String, certifyId: String): FaceResultResult =
        withContext(Dispatchers.IO) {
            try {
                // Building through HttpUrl lets addQueryParameter percent-encode the certifyId.
                // toHttpUrl throws IllegalArgumentException for a malformed base URL, and the
                // catch turns that into an error result.
                val url = "${baseUrl.trimEnd('/')}/auth/face-result".toHttpUrl().newBuilder()
                    .addQueryParameter("certifyId", certifyId)
                    .build()
                val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
                resp.use {
                    val root = JSONObject(it.body?.string() ?: "{}")
                    if (it.code == 200) {
                        // ok = true only means the query succeeded; status and ageOk carry the
                        // verification outcome, falling back to "pending" and false when absent.
                        FaceResultResult(
                            ok = true,
                            status = root.optString("status", "pending"),
                            certifyId = root.optString("certifyId").takeIf { s -> s.isNotBlank() },
                            ageOk = root.optBoolean("ageOk", false),
                            faceProof = root.optString("faceProof").takeIf { s -> s.isNotBlank() },
                            phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                            message = root.optString("message").takeIf { s -> s.isNotBlank() },
                        )
                    } else {
                        // Failure carries only error; errorCode is not read here, unlike in
                        // faceStart and register.
                        FaceResultResult(
                            ok = false,
                            error = root.optString("error", "查询失败（${it.code}）"),
                        )
                    }
                }
            } catch (e: Exception) {
                FaceResultResult(ok = false, error = friendlyNetworkError(e))
            }
        }

    /**
     * Creates the account from the phone proof and the face proof, with an optional certifyId.
     */
    suspend fun register(
        baseUrl: String,
        phoneProof: String,
        faceProof: String,
        displayName: String,
        certifyId: String? = null,
    ): RegisterResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply {
                put("phoneProof", phoneProof)
                // certifyId is added only when non-null and non-blank, so otherwise the key is
                // absent rather than empty.
                certifyId?.takeIf { it.isNotBlank() }?.let { put("certifyId", it) }
                put("faceProof", faceProof)
                put("displayName", displayName)
            }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/register")
                    .post(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                if (it.code == 200) {
                    RegisterResult(
                        ok = true,
                        accessToken = root.optString("accessToken").takeIf { s -> s.isNotBlank() },
                        expiresAt = root.optString("expiresAt").takeIf { s -> s.isNotBlank() },
                        ownerId = root.optString("ownerId").takeIf { s -> s.isNotBlank() },
                        displayName = root.optString("displayName").takeIf { s -> s.isNotBlank() },
                        phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                        ageStatus = root.optString("ageStatus").takeIf { s -> s.isNotBlank() },
                    )
                } else {
                    val code = root.optString("errorCode", "")
                    RegisterResult(
                        ok = false,
                        error = root.optString("error", "注册失败（${it.code}）"),
                        errorCode = code.takeIf { s -> s.isNotBlank() },
                    )
                }
            }
        } catch (e: Exception) {
            RegisterResult(ok = false, error = friendlyNetworkError(e))
        }
    }

    /**
     * Sends the access token as a Bearer header with an empty JSON object body; returns true for
     * any 2xx status and false on any exception.
     */
    suspend fun logout(baseUrl: String, accessToken: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/logout")
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post("{}".toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use { it.isSuccessful }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Fetches the current profile. This method adds no Authorization header, so any credentials
     * must come from the client it uses.
     */
    suspend fun me(baseUrl: String): MeResult = withContext(Dispatchers.IO) {
        try {
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/me")
                    .get()
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                if (it.code == 200) {
                    MeResult(
                        ok = true,
                        ownerId = root.optString("ownerId").takeIf { s -> s.isNotBlank() },
                        displayName = root.optString("displayName").takeIf { s -> s.isNotBlank() },
                        phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                        ageStatus = root.optString("ageStatus").takeIf { s -> s.isNotBlank() },
                    )
                } else {
                    MeResult(
                        ok = false,
                        error = root.optString("error", "请重新登录（${it.code}）"),
                    )
                }
            }
        } catch (e: Exception) {
            MeResult(ok = false, error = friendlyNetworkError(e))
        }
    }

    /**
     * Changes the display name with a PATCH to the same /auth/me path and parses the reply into
     * the same MeResult shape as me.
     */
    suspend fun updateDisplayName(
        baseUrl: String,
        displayName: String,
    ): MeResult = withContext(Dispatchers.IO) {
        try {
            val body = JSONObject().apply { put("displayName", displayName) }.toString()
            val resp = client.newCall(
                Request.Builder()
                    .url("${baseUrl.trimEnd('/')}/auth/me")
                    .patch(body.toRequestBody(JSON))
                    .build(),
            ).execute()
            resp.use {
                val root = JSONObject(it.body?.string() ?: "{}")
                if (it.code == 200) {
                    MeResult(
                        ok = true,
                        ownerId = root.optString("ownerId").takeIf { s -> s.isNotBlank() },
                        displayName = root.optString("displayName").takeIf { s -> s.isNotBlank() },
                        phoneMasked = root.optString("phoneMasked").takeIf { s -> s.isNotBlank() },
                        ageStatus = root.optString("ageStatus").takeIf { s -> s.isNotBlank() },
                    )
                } else {
                    MeResult(
                        ok = false,
                        error = root.optString("error", "保存失败（${it.code}）"),
                    )
                }
            }
        } catch (e: Exception) {
            MeResult(ok = false, error = friendlyNetworkError(e))
        }
    }

    companion object {
        /**
         * Media type for every JSON body sent by this class, including the fixed logout body.
         */
        internal val JSON = "application/json; charset=utf-8".toMediaType()

        // Emulator and loopback hosts count as local development servers.
        fun allowsDevCaptcha(baseUrl: String): Boolean {
            val lower = baseUrl.lowercase()
            return lower.contains("10.0.2.2") ||
                lower.contains("localhost") ||
                lower.contains("127.0.0.1")
        }

        /**
         * Maps a server errorCode to a fallback message. Any other code, including null or empty,
         * gives a generic text with the HTTP status appended; code "" with http 502 yields text
         * ending in (502).
         */
        fun defaultLoginError(code: String?, http: Int): String = when (code) {
            "phone_proof_invalid" -> "短信凭证无效或已过期，请重新获取验证码"
            "need_register" -> "请先完成注册"
            "blocked_minor" -> "未满足年满 18 周岁要求"
            "not_registered" -> "未找到账号，请先完成注册"
            else -> "登录失败（$http）"
        }

        /**
         * Turns an exception into a user-facing message by matching keywords in its lowercased
         * message. The checks run in order, so a message containing both "reset" and "timeout"
         * gets the reset text.
         */
        fun friendlyNetworkError(t: Throwable): String {
            // With no message, the class simple name is matched instead. A message-less
            // SocketTimeoutException lowercases to "sockettimeoutexception", which contains
            // "timeout", and an UnknownHostException matches "unknownhost".
            val msg = t.message ?: t.javaClass.simpleName
            val lower = msg.lowercase()
            return when {
                "reset" in lower || "connection abort" in lower ->
                    "网络连接被重置。请改连 Wi\u2011Fi 后重试（当前蜂窝网可能无法访问 HTTPS）"
                "timeout" in lower || "timed out" in lower ->
                    "连接超时，请检查网络后重试"
                "unable to resolve" in lower || "unknownhost" in lower ->
                    "无法解析服务器域名，请检查网络"
                "cleartext" in lower ->
                    "不允许明文 HTTP，请使用 https 地址"
                // Reached when the message is blank, or when it is null and the class name matched
                // no keyword; either way the generic network text is returned.
                t.message.isNullOrBlank() -> "网络异常"
                else -> t.message ?: "网络异常"
            }
        }
    }

}
