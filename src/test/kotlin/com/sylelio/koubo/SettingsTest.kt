package com.sylelio.koubo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast

/** The Me tab and its settings pages through MainActivity, signed in against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule(order = 0) val stub = StubRule(signedIn = true, onboarded = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    // The feed announces the installed version, so the silent check at start opens no dialog.

    private val user get() = stub.server.user(stub.phone)

    /**
     * Waits for the bottom tab label and taps the first node carrying it, because onNodeWithText
     * fails when more than one node matches. It then scrolls the entry into view before clicking,
     * since the entry may sit below the visible part of the list.
     */
    private fun open(entry: String) {
        waitFor("我的")
        compose.onAllNodesWithText("我的")[0].performClick()
        compose.onNodeWithText(entry).performScrollTo().performClick()
    }

    /**
     * Polls the semantics tree for up to 10 seconds. Going through onAllNodes gives an empty list,
     * rather than an assertion failure, while no node matches yet.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    // Runs the main looper while waiting, so the coroutines that show the toast get to run.
    private fun waitToast(text: String) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        // Only the most recent toast is compared, so the wait ends as soon as the newest toast has
        // this text.
        ShadowToast.getTextOfLatestToast() == text
    }

    @Test fun profileSavesDisplayNameAndRefusesBlankOrTooLong() {
        open("个人信息")
        waitFor("测试用户")
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("新".repeat(33))
        field.assert(hasText("测试用户"))
        field.performTextReplacement("新名字")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitToast("已保存")
        assertEquals("新名字", user.displayName())
        // A second DemoStore bootstrapped from the same app context stands for a restart. It sees
        // the new name only if the save was persisted, not merely held in the running store.
        val restarted = DemoStore(stub.app, CoroutineScope(Dispatchers.Main)).apply { bootstrap() }
        assertEquals("新名字", restarted.displayName)
        field.performTextReplacement("  ")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // The toast is read at once, without waitToast, so the blank-name check must run
        // synchronously on the click.
        assertEquals("请填写称呼", ShadowToast.getTextOfLatestToast())
    }

    @Test fun portraitSetDefaultAndDeleteWithConfirm() {
        // Two uploads through the API give the user two portraits. The page therefore shows "设为默认"
        // for the one that is not active.
        KouboApi.uploadPortrait(File("stubs/files/preset-female.png"))
        KouboApi.uploadPortrait(File("stubs/files/preset-male.png"))
        open("形象管理")
        waitFor("设为默认")
        // Taken before the click: the id of a portrait that is not active yet, which the click is
        // expected to make the default.
        val other = user.portraits().first { !it.getBoolean("active") }.getString("id")
        compose.onNodeWithText("设为默认").performClick()
        waitToast("已设为默认")
        assertEquals(other, user.activePortraitId())
        compose.onAllNodesWithText("删除")[0].performClick()
        // Deleting takes a second step, "确认删除", before the deletion goes through.
        compose.onNodeWithText("确认删除").performClick()
        waitToast("已删除")
        assertEquals(1, user.portraits().size)
        // The row can outlive the toast briefly. Waiting until exactly one "删除" button remains
        // checks that the list itself refreshed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("删除").fetchSemanticsNodes().size == 1 }
    }

    @Test fun portraitUploadFromPicker() {
        open("形象管理")
        compose.onNodeWithContentDescription("上传形象").performClick()
        // Robolectric records the picker launch instead of showing it. The test answers the launch
        // itself, on the UI thread, with a file Uri as the picked result.
        val activity = shadowOf(compose.activity)
        val picked = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picked.intent.action)
        val image = Uri.fromFile(File("stubs/files/preset-female.png").absoluteFile)
        compose.runOnUiThread { activity.receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(image)) }
        waitFor("preset-female.png")
        compose.onNodeWithText("确认上传").performClick()
        waitToast("已上传")
        assertEquals(1, user.portraits().size)
        // The list shows the name the server stored, so the expected text is read back from the
        // server rather than assumed to be the file name.
        waitFor(user.portraits()[0].getString("name"))
    }

    @Test fun voicePlaysStopsAndDeletes() {
        KouboApi.uploadRefAudio(File("stubs/files/preset-female.wav"), "你好")
        // Every media source reports a length of 1,000 ms and no preparation delay, so the player
        // can prepare and start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1_000, 0) }
        open("声音管理")
        // Here "已上传" is the voice's status text on the page, not a toast.
        waitFor("已上传")
        compose.onNodeWithContentDescription("试听").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("停止").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("停止").performClick()
        // Right after stop, the play button must be back at once, without any wait.
        compose.onNodeWithContentDescription("试听").assertExists()
        compose.onNodeWithText("删除声音").performClick()
        waitToast("已删除")
        assertNull(user.refAudio())
        waitFor("未上传")
    }

    @Test fun manualUpdateCheckDownloadsAndInstalls() {
        // Version 99 is newer than the installed app. The second argument, 0, is the minimum
        // version, so the update stays optional.
        stub.server.setUpdate(99, 0, "9.9.9", "新功能")
        shadowOf(compose.activity.packageManager).setCanRequestPackageInstalls(true)
        // Clears FileProvider's cached roots so that the content Uri is built from this test's
        // fresh data directory.
        forgetFileProviderRoots()
        open("版本更新")
        compose.onNodeWithText("v0.5.73").assertExists()
        compose.onNodeWithText("检查更新").performClick()
        waitFor("立即更新")
        compose.onNodeWithText("立即更新").performClick()
        val app = shadowOf(stub.app)
        var install: Intent? = null
        // The download finishes asynchronously. Each poll idles the main looper and keeps the
        // first activity started, because nextStartedActivity removes that intent from
        // Robolectric's queue.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            install = install ?: app.nextStartedActivity
            install != null
        }
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The file name carries the version code 99. The "cache" segment is the provider's path
        // name for the app's cache directory.
        assertEquals("content://com.sylelio.koubo.fileprovider/cache/koubo-99.apk", install!!.data.toString())
    }

    @Test fun inviteSharesTheInvitationText() {
        open("邀请好友")
        compose.onNodeWithText("分享给好友").performClick()
        val chooser = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // Sharing goes through a chooser, which wraps the actual ACTION_SEND intent in
        // EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        // The text is passed as the assertion message, so a failure prints what was actually
        // shared.
        assertTrue(text, text.contains("Koubo 口播视频") && text.contains("测试用户"))
    }

    @Test fun aboutShowsVersion() {
        open("关于")
        compose.onNodeWithText("Koubo 口播视频").assertExists()
        compose.onNodeWithText("版本 v0.5.73").assertExists()
    }

    @Test fun logoutEntryReturnsToLogin() {
        open("退出登录")
        waitFor("登录 login")
        // Showing the login screen is not enough: the app's store must also report that it is
        // logged out.
        assertFalse(stub.app.demoStore.loggedIn)
    }
}
