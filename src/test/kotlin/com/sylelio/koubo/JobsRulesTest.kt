/*
 * Checks the job rules in the demo store against the stub server: how server job JSON is parsed,
 * how per-shot statuses come from failedSlices, the refusal to delete a running job, and the
 * clamping of progress while polling. StubRule supplies a signed-in app. Store calls that must run
 * on the main thread go through onMain, which drives Robolectric's paused main looper by hand.
 */
package com.sylelio.koubo

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.ScriptSegment
import com.sylelio.koubo.ui.produce.DeleteJobAction
import java.net.InetSocketAddress
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class JobsRulesTest {
    @get:Rule val stub = StubRule(signedIn = true)

    private val store get() = stub.app.demoStore

    /** Runs a store call the way a screen does (on the main looper), idling the looper until it ends. */
    private fun <T> onMain(block: suspend () -> T): T {
        val d = MainScope().async { block() }
        while (!d.isCompleted) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return runBlocking { d.await() }
    }

    /**
     * Three GETs in all follow createJob. The second segment carries the #fail marker, and after
     * the third GET the job is expected to report slice 2 failed. Slice numbers are 1-based, so
     * shot 1 stays pending.
     */
    @Test fun parseJobReadsTheServerKeys() {
        KouboApi.applyPreset(portrait = "male")
        val segs = listOf(JSONObject().put("text", "第一句。"), JSONObject().put("text", "第二句 #fail。"))
        val j = store.parseJob(KouboApi.createJob(scriptBody = "第一句。第二句 #fail。", segments = segs))
        repeat(2) { KouboApi.getJob(j.id) }
        val failed = store.parseJob(KouboApi.getJob(j.id))
        assertEquals("queued", j.status)
        assertEquals("第一句。第二句 #fail。", j.scriptBody)
        assertEquals("failed", failed.status)
        assertEquals(2, failed.shotCount())
        assertEquals(listOf(2), failed.failedSlices)
        assertEquals(listOf("pending", "failed"), failed.shotStatuses())
    }

    /**
     * Worked cases, with 1-based slices. A running job failed at 3 gives shots 1 and 2 succeeded,
     * 3 failed and 4 running. A failed job with no list marks only the last shot failed. A
     * succeeded job can still list slice 1 as failed.
     */
    @Test fun shotStatusesFollowFailedSlices() {
        val four = List(4) { ScriptSegment(text = "s$it") }
        fun job(status: String, failed: List<Int>) = DemoJob("j", "", status, "", failedSlices = failed, segments = four)
        assertEquals(listOf("succeeded", "succeeded", "failed", "running"), job("running", listOf(3)).shotStatuses())
        assertEquals(listOf("pending", "pending", "pending", "failed"), job("failed", emptyList()).shotStatuses())
        assertEquals(listOf("failed", "succeeded", "succeeded", "succeeded"), job("succeeded", listOf(1)).shotStatuses())
    }

    /**
     * A refused delete must leave the list untouched and must not set the pending undo pair.
     */
    @Test fun runningJobIsNotDeleted() {
        val running = DemoJob("j1", "", "running", "")
        store.jobs = listOf(running)
        val pending = mutableStateOf<Pair<DemoJob, Int>?>(null)
        DeleteJobAction(running, store, MainScope(), pending).invoke()
        assertEquals("任务进行中，请稍后再删", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(running), store.jobs)
        assertNull(pending.value)
    }

    /**
     * The handler reads reply on the server thread each time, so reassigning it between polls
     * changes the next answer.
     */
    @Test fun pollJobClampsProgressWhileActive() {
        // A fixed reply, since the stand-in only moves a job through in-range progress values.
        var reply = ""
        val fixed = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        fixed.createContext("/") { ex ->
            val b = reply.toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        fixed.start()
        // Overrides the base StubRule set, so this test's polls reach only the fixed server.
        stub.app.getSharedPreferences("koubo_settings", Context.MODE_PRIVATE).edit()
            .putString("api_base", "http://127.0.0.1:${fixed.address.port}").commit()
        try {
            reply = """{"id":"j9","status":"queued","progress":0}"""
            onMain { store.pollJob("j9") }
            // Queued with 0 is raised to 5 and running with 100 is lowered to 95. Only the
            // terminal succeeded reply passes 100 through, and it clears activeJob.
            assertEquals(5, store.activeJob!!.progress)
            reply = """{"id":"j9","status":"running","progress":100}"""
            onMain { store.pollJob("j9") }
            assertEquals(95, store.activeJob!!.progress)
            reply = """{"id":"j9","status":"succeeded","progress":100}"""
            assertEquals(100, onMain { store.pollJob("j9") }!!.progress)
            assertNull(store.activeJob)
        } finally {
            fixed.stop(0)
        }
    }
}
