/*
 * Checks the produce-flow rules that need no UI. It covers how far the step rail may go, which
 * pipeline a scene maps to, how camera modes rewrite the prompt, how speaking time is estimated,
 * and which fields createJobRequest sends. The tests set store fields directly and, where a
 * request is involved, read it back from the stub server's record of the user's jobs.
 */
package com.sylelio.koubo

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.CameraModes
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.ProduceDraft
import com.sylelio.koubo.demo.ScriptSegment
import com.sylelio.koubo.demo.WorldPacks
import com.sylelio.koubo.demo.createJobRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProduceRulesTest {
    @get:Rule val stub = StubRule(signedIn = true)

    private val store get() = stub.app.demoStore

    @Test fun maxStepFollowsPortraitThenSceneThenBody() {
        // The body is cleared first so the step count starts from nothing.
        store.updateBody("")
        assertEquals(1, store.produceMaxStep())
        assertTrue(store.canJumpProduceStep(1))
        assertFalse(store.canJumpProduceStep(2))
        // An unknown worldId does not count as a chosen scene, so only the portrait raises the max
        // to 2.
        store.produceDraft = ProduceDraft(portraitId = "p_1", worldId = "nowhere")
        assertEquals(2, store.produceMaxStep())
        store.produceDraft = store.produceDraft.copy(worldId = "bg_1")
        assertEquals(3, store.produceMaxStep())
        store.updateBody("你好")
        assertEquals(4, store.produceMaxStep())
        // Jumps are allowed only from 1 up to the current max; 0 and 5 are outside that range once
        // the max is 4.
        assertTrue(store.canJumpProduceStep(2))
        assertFalse(store.canJumpProduceStep(5))
        assertFalse(store.canJumpProduceStep(0))
    }

    @Test fun pipelineIsSceneStillForStudiosAndOwnBackgroundsOnly() {
        assertEquals("scene_still", WorldPacks.pipelineFor(ProduceDraft(sceneKind = "portrait", worldId = "bg_7")))
        assertEquals("scene_still", WorldPacks.pipelineFor(ProduceDraft(sceneKind = "portrait", worldId = "orchard")))
        // An id that is neither a known world nor one of the tested ids gives an empty pipeline,
        // not scene_still.
        assertEquals("", WorldPacks.pipelineFor(ProduceDraft(sceneKind = "portrait", worldId = "unknown")))
    }

    @Test fun cameraModesDoNotStackWhenSwitching() {
        // An unknown mode id falls back to static.
        assertEquals("static", CameraModes.find("nope").id)
        val fixed = CameraModes.compose("  ", "static")
        assertEquals("人物对着镜头说话，固定机位轻微呼吸感", fixed)
        assertEquals(
            "人物对着镜头说话. The camera performs a d011Ye33ect dolly effect. The person keeps facing the camera and speaking naturally.",
            CameraModes.compose(fixed, "dolly"),
        )
        // Switching to zoom_in after dolly gives the same prompt as switching from the static one,
        // so an earlier mode's sentence is replaced, not kept.
        assertEquals(CameraModes.compose(fixed, "zoom_in"), CameraModes.compose(CameraModes.compose(fixed, "dolly"), "zoom_in"))
    }

    @Test fun estSecondsCountsFourCharactersASecondWithoutSpaces() {
        // Whitespace is removed before counting and the result rounds up. "你好 世界" has 4 characters
        // left and gives 1 second; nine characters give 9/4 = 2.25, which becomes 3.
        assertEquals(0, store.estSeconds(" \n"))
        assertEquals(1, store.estSeconds("你好 世界"))
        assertEquals(3, store.estSeconds("一二三四五六七八九"))
    }

    @Test fun createJobRequestSendsTheDraftUnderCreateJobsNames() = runBlocking {
        KouboApi.applyPreset(portrait = "male")
        val pid = stub.server.user(stub.phone).activePortraitId()
        store.updateBody("今天聊聊早睡。")
        store.outline = "早睡"
        store.defaultEmotion = "calm"
        store.produceDraft = ProduceDraft(portraitId = pid, worldId = "city_plaza", cameraMode = "zoom_in")
        // The camera prompt is passed in separately and must arrive unchanged, while camera_preset
        // comes from the draft's cameraMode.
        createJobRequest(pid, store, "镜头提示")
        val sent = stub.server.user(stub.phone).jobs().last()
        // skip_tts, subtitles, transition and transition_sec are not set by the test, so these are
        // the values the request is expected to send by default.
        assertFalse(sent.getBoolean("skip_tts"))
        assertTrue(sent.getBoolean("subtitles"))
        assertEquals(pid, sent.getString("portrait_id"))
        assertEquals("镜头提示", sent.getString("camera_prompt"))
        assertEquals("calm", sent.getString("emotion"))
        assertEquals("hard", sent.getString("transition"))
        assertEquals(3, sent.getInt("transition_sec"))
        assertEquals("scene_still", sent.getString("pipeline"))
        assertEquals("city_plaza", sent.getString("world_id"))
        assertEquals("zoom_in", sent.getString("camera_preset"))
        assertEquals("今天聊聊早睡。", sent.getJSONObject("script").getString("body"))
        assertEquals("早睡", sent.getJSONObject("script").getString("outline"))
    }

    @Test fun shotStatusesMarkFailedSlicesAndShotsInFlight() {
        val segs = List(4) { ScriptSegment("第${it + 1}句") }
        assertEquals(
            listOf("succeeded", "succeeded", "failed", "running"),
            DemoJob("j", "t", "running", "", failedSlices = listOf(3), segments = segs).shotStatuses(),
        )
        assertEquals(listOf("pending", "pending", "pending", "failed"), DemoJob("j", "t", "failed", "", segments = segs).shotStatuses())
        // With no segments, the job still reports one shot, and slice 1 marks it failed.
        assertEquals(listOf("failed"), DemoJob("j", "t", "succeeded", "", failedSlices = listOf(1)).shotStatuses())
    }
}
