package com.sylelio.koubo

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.sylelio.koubo.api.KouboApi
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Setup (re-run onboarding) from the me tab, as an onboarded user who has a portrait but no voice yet. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {
    @get:Rule(order = 0) val stub = StubRule(signedIn = true, onboarded = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The stand-in offers no newer version, so no update dialog covers the screen.

    /** me → 素材资料 → keep the portrait → record the voice (microphone asked first) → back on me. */
    @Test fun reopensOnboardingRecordsVoiceAndReturnsToMe() {
        KouboApi.applyPreset(portrait = "male")
        runBlocking { stub.app.demoStore.refreshPortraits() }
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("素材资料").performClick()
        compose.onNodeWithText("初始化 · 形象").assertIsDisplayed()
        compose.onNodeWithText("用当前形象 · 下一步").performScrollTo().performClick()

        compose.onNodeWithText("1 · 录音").performClick()
        compose.onNodeWithText("去朗读").performScrollTo().performClick()
        compose.onNodeWithText("开始录音").performScrollTo().performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(compose.activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(stub.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Like a real microphone, it keeps delivering 16 kHz mono PCM in real time until the stop.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean) =
                sizeInBytes.also { Thread.sleep(it / 32L) }
        })
        compose.onNodeWithText("开始录音").performScrollTo().performClick()
        compose.onNodeWithText("停止并上传").performScrollTo().performClick()
        compose.waitForText("素材资料")
        assertEquals("克隆成功 · 开始出片", ShadowToast.getTextOfLatestToast())
        assertEquals("upload", stub.server.user(stub.phone).profile().getString("voice_source"))
        val wav = stub.server.user(stub.phone).refAudio()
        assertTrue(wav.size > 44)
        assertEquals(wav.size - 44, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).int) // the header's data size
    }
}
