package com.sylelio.koubo

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.stubs.StubServer
import com.sylelio.koubo.ui.components.KouboVideoPlayerHolder
import android.os.Looper
import coil.Coil
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server (stubs/) once per JVM and, before the activity starts, points the app's settings
 * ("api_base", "update_url") at it. With [signedIn] a fresh user registers through the app's own AuthApi and the
 * session is applied with store.applyLogin, as the login screen does; [onboarded] also completes onboarding.
 */
class StubRule(private val signedIn: Boolean = false, private val onboarded: Boolean = false) : ExternalResource() {
    val server: StubServer get() = shared
    val app: KouboApp get() = ApplicationProvider.getApplicationContext()
    val phone = "139%08d".format(++count)

    override fun before() {
        // Robolectric makes a new Application for each test, but these app-wide objects outlive it: Coil's
        // ImageLoader, and a player left from an earlier test, which keeps posting to the main looper.
        Coil.reset()
        KouboVideoPlayerHolder.release()
        app.getSharedPreferences("koubo_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base", shared.baseUrl())
            .putString("update_url", shared.baseUrl() + "/update/manifest.json")
            .commit()
        // The feed offers no newer version unless a test says so, so no update dialog covers the screens.
        shared.setUpdate(BuildConfig.VERSION_CODE, 0, BuildConfig.VERSION_NAME, "")
        if (signedIn) signIn()
    }

    fun signIn() = runOnMainLooper { signInNow() }

    private suspend fun signInNow() {
        val api = AuthApi()
        val base = HttpClient.base
        val code = api.captchaVerifyAndSendSms(base, phone, "mock:ok").debugCode!!
        val proof = api.smsVerify(base, phone, code).phoneProof!!
        val face = api.faceStart(base, proof, "张三", "11010519491231002X")
        var result = api.faceResult(base, face.certifyId!!)
        while (result.status != "passed") result = api.faceResult(base, face.certifyId!!)
        val reg = api.register(base, proof, result.faceProof!!, "测试用户", face.certifyId)
        app.demoStore.applyLogin(reg.accessToken, phone, reg.phoneMasked, reg.displayName, reg.ageStatus, ownerId = reg.ownerId)
        if (onboarded) {
            KouboApi.putProfile(onboardingCompleted = true)
            app.demoStore.onboardingCompleted = true
        }
    }

    companion object {
        val shared: StubServer by lazy { StubServer.start() }

        /**
         * Runs [block] on the main looper and keeps the looper turning until it ends: runBlocking on the main thread
         * would deadlock on the store's switches to Dispatchers.Main.
         */
        fun runOnMainLooper(block: suspend () -> Unit) {
            val done = CoroutineScope(Dispatchers.Main).launch { block() }
            while (!done.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
        private var count = 0
    }
}
