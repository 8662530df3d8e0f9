/*
 * Submits a production job in three calls: it activates the portrait when pid is set, saves the
 * script, and then creates the job from the store's script fields and production draft.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import org.json.JSONObject

/** 提交 Job：先尝试激活画像（失败忽略），写入脚本，再按当前草稿创建任务。
 *  流水线优先取世界包给出的值，为空时回退到草稿自身的 pipeline */
suspend fun createJobRequest(pid: String, store: DemoStore, cam: String): JSONObject {
    if (pid.isNotBlank()) {
        // Activation errors are swallowed, so job creation still goes ahead.
        runCatching { KouboApi.activatePortrait(pid) }
    }
    // A putScript failure propagates and no job is created.
    KouboApi.putScript(store.body, store.outline, store.defaultEmotion, null)
    val backendPipeline = WorldPacks.pipelineFor(store.produceDraft)
    return KouboApi.createJob(
        skipTts = false,
        subtitles = true,
        portraitId = pid,
        cameraPrompt = cam,
        scriptBody = store.body,
        scriptOutline = store.outline,
        emotion = store.defaultEmotion,
        transition = "hard",
        transitionSec = 3,
        pipeline = backendPipeline.ifBlank { store.produceDraft.pipeline },
        worldId = store.produceDraft.worldId,
        cameraPreset = store.produceDraft.cameraMode,
    )
}
