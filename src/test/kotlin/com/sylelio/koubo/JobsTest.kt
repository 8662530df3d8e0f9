/*
 * Drives the jobs screens of MainActivity end to end against the stub server: listing, following a
 * job to its video, cancelling with a confirm, deleting with undo, and downloading. Jobs are
 * created on the server through KouboApi before the UI looks at them. The number of extra GETs
 * decides what state a job has reached. Most steps wait on semantics text, because the screens
 * update from polling.
 */
package com.sylelio.koubo

import android.app.DownloadManager
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class JobsTest {
    /**
     * Order 0 makes the stub server, sign-in and onboarding flag ready before the activity is
     * launched by the order 1 rule.
     */
    @get:Rule(order = 0) val stub = StubRule(signedIn = true, onboarded = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val store get() = stub.app.demoStore

    /** A job made through the app's own KouboApi.createJob; each GET moves it one step on the stand-in. */
    private fun newJob(body: String, gets: Int = 0): String {
        // A portrait preset is applied only when the user has no active portrait, so a second job
        // in one test reuses the first portrait.
        if (stub.server.user(stub.phone).activePortraitId().isBlank()) KouboApi.applyPreset(portrait = "male")
        val id = KouboApi.createJob(scriptBody = body).getString("id")
        repeat(gets) { KouboApi.getJob(id) }
        return id
    }

    /**
     * Returns null once the server no longer lists the id, which is how deletion is observed.
     */
    private fun serverJob(id: String) = stub.server.user(stub.phone).jobViews().firstOrNull { it.getString("id") == id }

    /**
     * Returns the first match, since the same text can sit in both a card and a header.
     */
    private fun waitFor(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text))[0]
    }

    /**
     * Requiring a click action keeps this from matching a plain label with the same text.
     */
    private fun openJobsTab() = compose.onNode(hasText("任务") and hasClickAction()).performClick()

    /**
     * The job starts with no extra GETs, so the generate screen has to follow it through polling
     * to the download button, hence the longer wait.
     */
    @Test fun jobsTabListsJobAndGenerateFollowsItToTheVideo() {
        newJob("第一条测试口播。")
        openJobsTab()
        waitFor("第一条测试口播。").performClick()
        waitFor("生成视频")
        waitFor("下载", 20_000)
        compose.onNodeWithContentDescription("播放").assertExists()
        assertEquals("succeeded", serverJob(store.jobs.first().id)!!.getString("status"))
    }

    @Test fun cancelFromGenerateScreenWithConfirm() {
        val id = newJob("要取消的口播。")
        openJobsTab()
        waitFor("要取消的口播。").performClick()
        // The cancel label depends on whether the job is still queued or already running, so
        // either one is accepted.
        val cancel = hasText("取消制作") or hasText("取消排队")
        compose.waitUntil(10_000) { compose.onAllNodes(cancel).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(cancel).performClick()
        waitFor("确认取消").performClick()
        waitFor("已取消")
        assertEquals("cancelled", serverJob(id)!!.getString("status"))
    }

    @Test fun deleteWithUndoThenForGood() {
        // Three GETs move the job past running, so its card offers delete, which JobsRulesTest
        // shows is refused while running.
        val id = newJob("要删除的口播。", gets = 3)
        openJobsTab()
        waitFor("要删除的口播。")
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("已删除任务").assertExists()
        assertEquals(0, compose.onAllNodes(hasText("要删除的口播。")).fetchSemanticsNodes().size)
        compose.onNodeWithText("撤销").performClick()
        waitFor("要删除的口播。")
        assertEquals(listOf(id), store.jobs.map { it.id })

        compose.onNodeWithText("删除").performClick()
        // Moving the compose clock on by 5.5 s lets the pending delete commit instead of waiting
        // in real time.
        compose.mainClock.advanceTimeBy(5_500)
        compose.waitUntil(10_000) { serverJob(id) == null }
        assertEquals(emptyList<DemoJob>(), store.jobs)
    }

    @Test fun aSecondDeleteCommitsTheOnePending() {
        val ids = listOf(newJob("一号口播。", gets = 3), newJob("二号口播。", gets = 3))
        openJobsTab()
        waitFor("一号口播。")
        waitFor("二号口播。")
        compose.onAllNodes(hasText("删除"))[0].performClick()
        // Whichever job the first delete hid is the pending one; the second delete must send it to
        // the server.
        val pending = ids.single { id -> store.jobs.none { it.id == id } }
        compose.onNodeWithText("删除").performClick()
        compose.waitUntil(10_000) { serverJob(pending) == null }
        assertEquals(emptyList<DemoJob>(), store.jobs)
    }

    @Test fun downloadFromCardIsHandedToTheDownloadManager() {
        val id = newJob("要下载的口播。", gets = 3)
        openJobsTab()
        waitFor("要下载的口播。")
        compose.onNodeWithText("下载").performClick()
        // Robolectric's shadow DownloadManager records the enqueued requests without downloading
        // anything.
        val manager = shadowOf(stub.app.getSystemService(DownloadManager::class.java))
        compose.waitUntil(10_000) { manager.requestCount == 1 }
        val request = shadowOf(manager.getRequest(0))
        assertEquals(KouboApi.resultURL(id, download = true), request.uri.toString())
        assertTrue(request.requestHeaders.any { it.first == "Authorization" && it.second == "Bearer ${store.token}" })
        assertEquals("koubo_$id.mp4", request.destination.lastPathSegment)
        // The toast is posted to the main looper, so the wait idles it on each check.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.showedToast("已开始下载，通知栏可查看进度") }
        assertEquals("已开始下载，通知栏可查看进度", ShadowToast.getTextOfLatestToast())
    }
}
