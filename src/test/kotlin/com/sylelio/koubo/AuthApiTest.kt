package com.sylelio.koubo

import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.captchaConfig as captchaConfigV1
import com.sylelio.koubo.api.captchaVerifyAndSendSms as captchaVerifyAndSendSmsV1
import com.sylelio.koubo.api.faceResult as faceResultV1
import com.sylelio.koubo.api.registerAccount
import com.sylelio.koubo.api.verifySms
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthApiTest {
    private val api = AuthApi(OkHttpClient())

    @Test fun loginErrorTakesTheServersTextElseTheCodesDefault() = runBlocking {
        CannedServer(
            401 to """{"ok":false,"error":"短信凭证已失效","errorCode":"phone_proof_invalid"}""",
            403 to """{"ok":false,"errorCode":"not_registered"}""",
        ).use { s ->
            val told = api.login(s.base, "pp_1")
            assertFalse(told.ok)
            assertEquals("短信凭证已失效", told.error)
            val bare = api.login(s.base, "pp_1")
            assertEquals("未找到账号，请先完成注册", bare.error)
            assertEquals("not_registered", bare.errorCode)
        }
    }

    @Test fun smsVerifyReadsOkFromTheBodyAndNeedFaceDefaultsTrue() = runBlocking {
        CannedServer(
            200 to """{"ok":false,"error":"验证码错误"}""",
            200 to """{"ok":true,"phoneProof":"pp_1"}""",
        ).use { s ->
            val wrong = api.smsVerify(s.base, "13900000000", "000000")
            assertFalse(wrong.ok)
            assertEquals("验证码错误", wrong.error)
            val right = api.smsVerify(s.base, "13900000000", "123456")
            assertTrue(right.ok && right.needFace && !right.registered)
            assertEquals("pp_1", right.phoneProof)
        }
    }

    /** The /v1/auth extension calls (shadowed by the members above, hence the aliases) read the reply's flag. */
    @Test fun v1AuthCallsReadTheSuccessFlagOfTheReply() = runBlocking {
        CannedServer(200 to """{"success":true,"enabled":true,"phone_proof":"pp_1","access_token":"t1","status":"passed"}""").use { s ->
            val base = s.base
            assertTrue(api.captchaConfigV1(base).ok)
            assertTrue(api.captchaVerifyAndSendSmsV1(base, "13900000000", "p1").ok)
            assertTrue(verifySms(base, "13900000000", "123456", api).ok)
            assertTrue(api.faceResultV1(base, "c1").ok)
            assertTrue(registerAccount(base, "pp_1", "fp_1", "新用户", null, api).ok)
        }
    }
}
