package com.sylelio.koubo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Launch-time onboarding through MainActivity against the stand-in server, for a new user signing in. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The stand-in offers no newer version, so no update dialog covers the screen.

    /** Sign-in → portrait (upload, candidates, save two) → voice (picked file) → produce; the flag is kept for a restart. */
    @Test fun uploadsPortraitAndVoiceThenOpensProduce() {
        stub.signIn()
        compose.waitForText("初始化 · 形象")
        compose.pick("选择照片", "image/*", byteArrayOf(0x89.toByte()) + "PNG\r\n\u001a\n".toByteArray() + ByteArray(64))
        compose.waitForText("挑选形象", 30_000)
        // The candidate tiles are the clickable nodes other than the save button (their images may not have loaded).
        compose.onAllNodes(hasClickAction() and hasText("存入形象库").not())[1].performScrollTo().performClick()
        compose.onNodeWithText("存入形象库").performScrollTo().performClick()
        compose.waitForText("初始化 · 音色")
        assertEquals("已保存 2 张至形象库", ShadowToast.getTextOfLatestToast())

        compose.onNodeWithText("2 · 上传").performClick()
        compose.onNodeWithText("去选文件").performScrollTo().performClick()
        compose.pick("选择语音文件", "audio/*", "RIFF\u0000\u0000\u0000\u0000WAVEfmt ".toByteArray() + ByteArray(64))
        compose.waitForText("制作")
        val profile = stub.server.user(stub.phone).profile()
        assertTrue(profile.getBoolean("onboarding_completed"))
        assertEquals("upload", profile.getString("voice_source"))
        assertTrue(stub.app.demoStore.sessionPrefs.getBoolean("onboarding_completed", false))
    }
}

/** Presses [button], which launches GetContent([mime]), and answers it with [bytes] as the picked file. */
internal fun AndroidComposeTestRule<*, MainActivity>.pick(button: String, mime: String, bytes: ByteArray) {
    onNodeWithText(button).performScrollTo().performClick()
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.peekNextStartedActivityForResult()
    assertEquals(mime, started.intent.type)
    val uri = Uri.parse("content://picked/${System.nanoTime()}")
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}

internal fun AndroidComposeTestRule<*, *>.waitForText(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
