/*
 * Walks the four-step produce flow of MainActivity against the stub server. It picks a portrait, a
 * scene and a drafted script, then starts a job and checks the request the server recorded. Other
 * tests cover the script surviving a tab switch and the step rail refusing steps the draft is not
 * ready for. Presets are applied on the server directly, so each test pulls to refresh before the
 * UI shows them.
 */
package com.sylelio.koubo

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.sylelio.koubo.api.KouboApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone's height: the script step's bottom panel needs it
class ProduceTest {
    @get:Rule(order = 0) val stub = StubRule(signedIn = true, onboarded = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Read fresh each time, so later server changes are seen.
     */
    private val user get() = stub.server.user(stub.phone)

    private fun waitFor(text: String, timeout: Long = 10_000): SemanticsNodeInteraction {
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onAllNodes(hasText(text))[0]
    }

    private fun tap(text: String) {
        // Waits for exactly one clickable match, because onNode fails when the text matches
        // several nodes.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().size == 1 }
        val node = compose.onNode(hasText(text) and hasClickAction())
        runCatching { node.performScrollTo() } // the rail tabs have no scrolling parent
        node.performClick()
        compose.waitForIdle()
    }

    /**
     * A 400 px drag down from the header's top edge triggers the refresh that reloads what the
     * presets changed on the server.
     */
    private fun pullToRefresh(header: String) = waitFor(header).performTouchInput { swipeDown(startY = top, endY = top + 400f) }

    @Test fun fourStepsMakeAJobAndOpenTheGenerateScreen() {
        // The first preset's id is kept before a second preset is added, so the pick in step one
        // is the older portrait.
        KouboApi.applyPreset(portrait = "male", displayName = "形象甲")
        val chosen = user.activePortraitId()
        KouboApi.applyPreset(portrait = "female", displayName = "形象乙")
        pullToRefresh("选择形象")
        tap("形象甲")
        tap("下一步")

        waitFor("选择场景")
        tap("海岸观景台")
        tap("下一步")

        waitFor("正文预览")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("早睡早起。每天喝八杯水。")
        // Drafting and then accepting replaces the typed text with a draft expected to begin with
        // the greeting checked below. The duration label must match estSeconds for that draft.
        tap("起草成稿")
        tap("采纳")
        val draft = stub.app.demoStore.body
        assertTrue(draft, draft.startsWith("大家好！"))
        compose.onNode(hasText("约 ${stub.app.demoStore.estSeconds(draft)} 秒", substring = true)).assertExists()
        tap("下一步：制作")

        waitFor("背景 海岸观景台")
        tap("生成完整视频")
        waitFor("生成视频")
        compose.waitUntil(10_000) { user.jobs().isNotEmpty() }
        val sent = user.jobs().last()
        assertEquals(chosen, sent.getString("portrait_id"))
        assertEquals("coast_view", sent.getString("world_id"))
        assertEquals(draft, sent.getJSONObject("script").getString("body"))
        assertEquals(draft, user.script().getString("body"))
        // Picking the portrait in the flow is expected to leave it as the server's active one.
        assertEquals(chosen, user.activePortraitId())
        // The generate screen follows the real job after startJob's placeholder id, through to its video.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("下载") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun typedScriptSurvivesATabSwitch() {
        KouboApi.applyPreset(portrait = "male")
        // An old script is put on the server first, so the test can tell a saved edit from the
        // earlier body.
        KouboApi.putScript("上一条视频的旧稿。")
        pullToRefresh("形象库为空")
        waitFor("系统男生")
        tap("文案")
        waitFor("正文预览")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("新写的一段口播。")
        compose.onNode(hasText("任务") and hasClickAction()).performClick()
        // The bottom tab is selectable, which tells it apart from the rail step with the same
        // text.
        compose.onNode(hasText("制作") and isSelectable()).performClick()
        waitFor("正文预览")
        // Both the server copy and the store must hold the new text, so the edit was saved and not
        // just kept on screen.
        compose.waitUntil(10_000) {
            user.script().getString("body") == "新写的一段口播。" && stub.app.demoStore.body == "新写的一段口播。"
        }
    }

    @Test fun railJumpsOnlyAsFarAsTheDraftIsReady() {
        waitFor("形象库为空")
        tap("场景")
        assertTrue(ShadowToast.showedToast("先选一张形象吧"))
        KouboApi.applyPreset(portrait = "male")
        pullToRefresh("形象库为空")
        waitFor("系统男生")
        // Clearing the body on the UI thread leaves the draft ready only up to step 3, so jumping
        // to the last step must be refused.
        compose.runOnIdle { stub.app.demoStore.updateBody("") }
        // The rail step is clickable but not selectable, unlike the bottom tab with the same
        // label.
        compose.onNode(hasText("制作") and hasClickAction() and !isSelectable()).performClick()
        assertTrue(ShadowToast.showedToast("写好文案就能出片了"))
        tap("文案")
        waitFor("正文预览")
        tap("形象")
        waitFor("选择形象")
    }
}
