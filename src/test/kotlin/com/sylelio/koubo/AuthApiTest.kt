package com.sylelio.koubo

import com.sylelio.koubo.api.AuthApi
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
}
