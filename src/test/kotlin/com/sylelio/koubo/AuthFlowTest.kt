package com.sylelio.koubo

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import java.net.URL
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sign-in and registration through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val store get() = stub.app.demoStore

    // The stand-in offers no newer version, so no update dialog covers the screen.

    @After fun signOut() {
        HttpClient.token = null
    }

    private fun texts(): List<String> =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    private fun waitFor(text: String) = compose.waitUntil(15_000) { text in texts() }

    private fun onProduceTab() = compose.onAllNodes(hasText("制作") and isSelected()).fetchSemanticsNodes().isNotEmpty()

    /** Phone, then 获取验证码; returns the code the app shows from the server's debugCode. */
    private fun requestCode(): String {
        compose.onNodeWithText("手机号").performTextInput(stub.phone)
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(15_000) { texts().any { it.startsWith("已发送（调试码") } }
        assertTrue("cooldown shows", texts().any { it.matches(Regex("\\d+s")) })
        return Regex("\\d{6}").find(texts().first { it.startsWith("已发送（调试码") })!!.value
    }

    private fun signIn(code: String) {
        compose.onNodeWithText("短信验证码").performTextInput(code)
        compose.onNodeWithText("登录 login").performScrollTo().performClick()
    }

    @Test fun startsOnTheLoginScreen() {
        waitFor("登录 login")
        assertFalse(store.loggedIn)
    }

    @Test fun shortPhoneShowsTheErrorAndSendsNothing() {
        val sent = stub.server.requests().size
        compose.onNodeWithText("手机号").performTextInput("1380013")
        compose.onNodeWithText("获取验证码").performClick()
        waitFor("请输入正确的手机号")
        assertEquals(sent, stub.server.requests().size)
    }

    @Test fun newUserRegistersAndLandsOnOnboarding() {
        signIn(requestCode())
        waitFor("发起实人认证")
        compose.onNodeWithText("真实姓名").performTextInput("Tom")
        compose.onNodeWithText("发起实人认证").performScrollTo().performClick()
        waitFor("请填写真实姓名（2-20 个汉字）")
        compose.onNodeWithText("真实姓名").performTextReplacement("张三")
        compose.onNodeWithText("18 位身份证号码").performTextInput("11010519491231002")
        compose.onNodeWithText("发起实人认证").performScrollTo().performClick()
        waitFor("请填写正确的 18 位身份证号码")
        compose.onNodeWithText("18 位身份证号码").performTextInput("x")
        compose.onNodeWithText("称呼").performTextInput("新用户")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("发起实人认证").performScrollTo().performClick()
        // The certifyUrl goes out of the app (ACTION_VIEW); the test opens it as the browser would.
        compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val face = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, face.action)
        URL(face.dataString).readBytes()
        waitFor("初始化 · 形象")
        assertEquals(store.token, HttpClient.token)
    }

    @Test fun returningUserSignsInToProduceAndARestartKeepsTheSession() {
        stub.server.addUser(stub.phone, "老用户")
        HttpClient.token = stub.server.issueToken(stub.phone)
        KouboApi.putProfile(onboardingCompleted = true)
        HttpClient.token = null
        signIn(requestCode())
        compose.waitUntil(15_000) { onProduceTab() }
        val token = store.token!!
        assertEquals(token, HttpClient.token)
        HttpClient.token = null
        val restarted = DemoStore(stub.app, CoroutineScope(Dispatchers.Main))
        restarted.bootstrap()
        assertTrue(restarted.loggedIn && restarted.onboardingCompleted)
        assertEquals(token, HttpClient.token)
    }

    @Test fun wrongCodeShowsTheServersError() {
        val code = requestCode()
        signIn(if (code == "000000") "111111" else "000000")
        waitFor("验证码错误")
        assertFalse(store.loggedIn)
    }

    @Test fun captchaBridgeResultGoesOnToSendTheCode() {
        // 127.1 is this machine, but no local-host name of allowsDevCaptcha: the app takes the captcha path.
        stub.app.getSharedPreferences("koubo_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base", stub.server.baseUrl().replace("127.0.0.1", "127.1")).commit()
        compose.activityRule.scenario.recreate()
        compose.onNodeWithText("手机号").performTextInput(stub.phone)
        compose.onNodeWithText("获取验证码").performClick()
        // The dialog's window is laid out on a Choreographer frame, so Robolectric's clock has to move.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); webView() != null }
        val bridge = shadowOf(webView()).getJavascriptInterface("XiaoyuCaptcha")
        val sent = stub.server.requests().size
        // As the vendor page would: the verify param goes through the JS bridge, on the bridge's own thread.
        thread { bridge.javaClass.getMethod("onParam", String::class.java).invoke(bridge, "{\"ticket\":\"t1\",\"randstr\":\"r1\"}") }.join()
        // The stand-in passes only "mock:ok" from a local host, so its refusal shows the param reached captcha-sms.
        waitFor("人机验证未通过，请重试")
        assertEquals(listOf("POST /auth/captcha-sms"), stub.server.requests().drop(sent))
        compose.waitUntil(15_000) { webView() == null }
    }

    @Suppress("UNCHECKED_CAST")
    private fun webView(): WebView? {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val views = wmg.getMethod("getWindowViews").invoke(wmg.getMethod("getInstance").invoke(null)) as List<View>
        return views.firstNotNullOfOrNull { find(it) }
    }

    private fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
}
