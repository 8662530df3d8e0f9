/*
 * Wraps the server's koubo HTTP endpoints as plain calls on a single shared object that holds no
 * state of its own. Each request method builds a JSONObject body, hands it to the matching
 * HttpClient verb with a fixed path, and returns that call's JSONObject. The URL helpers only turn
 * a server path into an absolute string through HttpClient.absoluteURL and do no network work. The
 * methods fall into groups: profile, portrait variants, galleries, script, jobs and scene
 * variants. Most of their logic decides which optional fields go into a body.
 */
package com.sylelio.koubo.api

import java.io.File
import java.io.InputStream
import org.json.JSONObject

/**
 * Every method except health lets HttpClient's exceptions reach the caller. health wraps its call
 * in runCatching and turns any failure into null.
 */
object KouboApi {
    /**
     * This is a getter, so each read goes through HttpClient.base again and follows any change
     * there instead of holding a copy.
     */
    val base: String get() = HttpClient.base

    /** 不带 /v1/koubo 前缀的健康检查 */
    fun health(): JSONObject? = runCatching { HttpClient.get("/health") }.getOrNull()

    // ---- profile ----
    fun getProfile(): JSONObject = HttpClient.get("/v1/koubo/profile")

    fun putProfile(
        displayName: String? = null,
        cameraPrompt: String? = null,
        refText: String? = null,
        onboardingCompleted: Boolean? = null,
        onboardingSkippedVoice: Boolean? = null,
    ): JSONObject {
        // A field is omitted only when its argument is null, so blank strings are still sent here.
        // For example, displayName = "  " puts "display_name": "  ". A call with no arguments
        // posts an empty object.
        val body = JSONObject()
        displayName?.let { body.put("display_name", it) }
        cameraPrompt?.let { body.put("camera_prompt", it) }
        refText?.let { body.put("ref_text", it) }
        onboardingCompleted?.let { body.put("onboarding_completed", it) }
        onboardingSkippedVoice?.let { body.put("onboarding_skipped_voice", it) }
        return HttpClient.put("/v1/koubo/profile", body)
    }

    /** 应用预设人物：只提交非空白的字段 */
    fun applyPreset(
        portrait: String? = null,
        voice: String? = null,
        displayName: String? = null,
        cameraPrompt: String? = null,
        refText: String? = null,
    ): JSONObject {
        // Unlike putProfile, this uses isNullOrBlank checks, so null, empty and whitespace-only
        // values are all dropped. If every argument is blank, the POST body is {}.
        val body = JSONObject()
        if (!portrait.isNullOrBlank()) body.put("portrait", portrait)
        if (!voice.isNullOrBlank()) body.put("voice", voice)
        if (!displayName.isNullOrBlank()) body.put("display_name", displayName)
        if (!cameraPrompt.isNullOrBlank()) body.put("camera_prompt", cameraPrompt)
        if (!refText.isNullOrBlank()) body.put("ref_text", refText)
        return HttpClient.post("/v1/koubo/profile/apply-preset", body)
    }

    /**
     * Sends the file through HttpClient.upload with no extra form fields.
     */
    fun uploadPortrait(file: File) = HttpClient.upload("/v1/koubo/profile/portrait", file)

    fun uploadPortraitStream(stream: InputStream, fileName: String) =
        HttpClient.uploadStream("/v1/koubo/profile/portrait", stream, fileName)

    /**
     * ref_text travels as an extra upload field only when it is non-blank. Otherwise an empty map
     * is passed.
     */
    fun uploadRefAudio(file: File, refText: String?) =
        HttpClient.upload(
            "/v1/koubo/profile/ref-audio", file,
            extra = if (refText.isNullOrBlank()) emptyMap() else mapOf("ref_text" to refText),
        )

    /** 删除当前人物的参考音频 */
    fun deleteRefAudio(): JSONObject = HttpClient.delete("/v1/koubo/profile/ref-audio")

    /**
     * Same endpoint and ref_text rule as uploadRefAudio. It reads from a stream and uses the
     * caller's fileName instead of a File.
     */
    fun uploadRefAudioStream(stream: InputStream, fileName: String, refText: String?) =
        HttpClient.uploadStream(
            "/v1/koubo/profile/ref-audio", stream, fileName,
            extra = if (refText.isNullOrBlank()) emptyMap() else mapOf("ref_text" to refText),
        )

    // ---- portrait variants ----

    fun portraitSession(): JSONObject = HttpClient.get("/v1/koubo/profile/portrait/session")

    /** Requests `count` candidates (default 2) from free-text tags; blank tags are omitted. */
    fun startPortraitVariants(
        clothing: String? = null, background: String? = null, pose: String? = null,
        expression: String? = null, extra: String? = null, systemPrompt: String? = null,
        count: Int = 2,
    ): JSONObject {
        val body = JSONObject()
        if (!clothing.isNullOrBlank()) body.put("clothing", clothing)
        if (!background.isNullOrBlank()) body.put("background", background)
        if (!pose.isNullOrBlank()) body.put("pose", pose)
        if (!expression.isNullOrBlank()) body.put("expression", expression)
        if (!extra.isNullOrBlank()) body.put("extra", extra)
        if (!systemPrompt.isNullOrBlank()) body.put("system_prompt", systemPrompt)
        // count is always sent and is not range-checked here. With the default, the body ends with
        // "count": 2, while blank tags before it are skipped.
        body.put("count", count)
        return HttpClient.post("/v1/koubo/profile/portrait/variants", body)
    }

    /** Transcribe the uploaded ref audio. */
    fun transcribeRefAudio(): JSONObject =
        HttpClient.post("/v1/koubo/profile/ref-audio/transcribe", JSONObject())

    /**
     * The index is forwarded as given, with no bounds check against the variants returned earlier.
     */
    fun selectPortraitVariant(index: Int): JSONObject =
        HttpClient.post("/v1/koubo/profile/portrait/select", JSONObject().put("index", index))

    /** `stage` defaults to "both"; `index` is sent only when given. */
    fun startPortraitEnhance(stage: String = "both", index: Int? = null): JSONObject {
        // stage is always present. index is added only when non-null, so startPortraitEnhance()
        // sends {"stage":"both"}.
        val body = JSONObject().put("stage", stage)
        index?.let { body.put("index", it) }
        return HttpClient.post("/v1/koubo/profile/portrait/enhance", body)
    }

    fun commitPortrait(): JSONObject =
        HttpClient.post("/v1/koubo/profile/portrait/commit", JSONObject())

    /** Multi-select commit; `activate` is sent only when given. */
    fun commitPortraitBatch(indexes: List<Int>, activate: Int? = null): JSONObject {
        // The indexes keep the list's order, and an empty list is still sent as []. activate is
        // omitted when null.
        val arr = org.json.JSONArray().apply { indexes.forEach { put(it) } }
        val body = JSONObject().put("indexes", arr)
        if (activate != null) body.put("activate", activate)
        return HttpClient.post("/v1/koubo/profile/portrait/commit-batch", body)
    }

    fun cancelPortraitSession(): JSONObject =
        HttpClient.post("/v1/koubo/profile/portrait/cancel", JSONObject())

    // ---- my-portrait gallery ----

    fun listPortraits(): JSONObject = HttpClient.get("/v1/koubo/portraits")

    /**
     * The name extra is sent only when non-blank, following the same rule as ref_text in
     * uploadRefAudio.
     */
    fun uploadBackground(file: File, name: String? = null) =
        HttpClient.upload(
            "/v1/koubo/backgrounds", file,
            extra = if (name.isNullOrBlank()) emptyMap() else mapOf("name" to name),
        )

    fun listBackgrounds(): JSONObject = HttpClient.get("/v1/koubo/backgrounds")

    /**
     * id is placed into the path exactly as given. The new name goes as a PATCH body, even when it
     * is blank.
     */
    fun renameBackground(id: String, name: String): JSONObject =
        HttpClient.patch("/v1/koubo/backgrounds/$id", JSONObject().put("name", name))

    fun deleteBackground(id: String): JSONObject =
        HttpClient.delete("/v1/koubo/backgrounds/$id")

    /**
     * Builds a URL only. A caller that needs the file must fetch it separately.
     */
    fun backgroundFileURL(id: String): String =
        HttpClient.absoluteURL("/v1/koubo/backgrounds/$id/file")

    fun renamePortrait(id: String, name: String): JSONObject =
        HttpClient.patch("/v1/koubo/portraits/$id", JSONObject().put("name", name))

    fun deletePortrait(id: String): JSONObject =
        HttpClient.delete("/v1/koubo/portraits/$id")

    /**
     * The POST sends an empty JSON object. The portrait is chosen only by the id in the path.
     */
    fun activatePortrait(id: String): JSONObject =
        HttpClient.post("/v1/koubo/portraits/$id/activate", JSONObject())

    fun portraitFileURL(id: String): String =
        HttpClient.absoluteURL("/v1/koubo/portraits/$id/file")

    /** Download URLs for the preset assets. */
    fun presetPortraitURL(gender: String): String =
        HttpClient.absoluteURL("/v1/koubo/presets/$gender/portrait")
    /**
     * gender is put into the path unchanged, in the same way as presetPortraitURL.
     */
    fun presetRefAudioURL(gender: String): String =
        HttpClient.absoluteURL("/v1/koubo/presets/$gender/ref-audio")

    /** Resolve a server-relative path to an absolute URL. */
    fun fileURL(path: String): String = HttpClient.absoluteURL(path)

    // ---- script ----
    fun getScript(): JSONObject = HttpClient.get("/v1/koubo/scripts")

    /**
     * Save the working copy. `segments` is sent only when non-empty, `emotion` only when
     * non-blank.
     */
    fun putScript(
        bodyText: String,
        outline: String = "",
        emotion: String? = null,
        segments: List<JSONObject>? = null,
    ): JSONObject {
        // body and outline are always sent, and outline defaults to an empty string. emotion is
        // dropped when null or blank, and segments when null or empty.
        val body = JSONObject().put("body", bodyText).put("outline", outline)
        if (!emotion.isNullOrBlank()) body.put("emotion", emotion)
        if (!segments.isNullOrEmpty()) {
            val arr = org.json.JSONArray()
            segments.forEach { arr.put(it) }
            body.put("segments", arr)
        }
        return HttpClient.put("/v1/koubo/scripts", body)
    }

    /**
     * Script assistant. `mode` and `emotion` are sent only when non-blank, `segments` only when
     * non-empty.
     */
    fun assistScript(
        message: String, body: String = "", outline: String = "",
        mode: String? = null, segments: List<JSONObject>? = null, emotion: String? = null,
    ): JSONObject {
        // message, body and outline are always present. The optional fields then follow the same
        // blank and empty rules as putScript.
        val b = JSONObject().put("message", message).put("body", body).put("outline", outline)
        if (!mode.isNullOrBlank()) b.put("mode", mode)
        if (!emotion.isNullOrBlank()) b.put("emotion", emotion)
        if (!segments.isNullOrEmpty()) {
            val arr = org.json.JSONArray(); segments.forEach { arr.put(it) }; b.put("segments", arr)
        }
        return HttpClient.post("/v1/koubo/scripts/assist", b)
    }

    // ---- jobs ----
    fun listJobs(): JSONObject = HttpClient.get("/v1/koubo/jobs")

    /** 空白字段不提交；scriptBody 非空白或 segments 非空时附带 script 对象。 */
    fun createJob(
        skipTts: Boolean = false, subtitles: Boolean = true,
        portraitId: String? = null, cameraPrompt: String? = null,
        scriptBody: String? = null, scriptOutline: String? = null, emotion: String? = null,
        segments: List<JSONObject>? = null, transition: String? = null, transitionSec: Int? = null,
        pipeline: String? = null, worldId: String? = null, cameraPreset: String? = null,
        autoPlan: Boolean = true,
    ): JSONObject {
        // These three flags are sent on every call, with their defaults false, true and true.
        val body = JSONObject().put("skip_tts", skipTts).put("subtitles", subtitles)
            .put("auto_plan", autoPlan)
        if (!portraitId.isNullOrBlank()) body.put("portrait_id", portraitId)
        if (!cameraPrompt.isNullOrBlank()) body.put("camera_prompt", cameraPrompt)
        if (!emotion.isNullOrBlank()) body.put("emotion", emotion)
        if (!transition.isNullOrBlank()) body.put("transition", transition)
        // Only a positive value is sent. transitionSec = 3 adds "transition_sec": 3, while 0,
        // negatives and null leave the key out.
        if (transitionSec != null && transitionSec > 0) body.put("transition_sec", transitionSec)
        if (!pipeline.isNullOrBlank()) body.put("pipeline", pipeline)
        if (!worldId.isNullOrBlank()) body.put("world_id", worldId)
        if (!cameraPreset.isNullOrBlank()) body.put("camera_preset", cameraPreset)
        // Non-empty segments go into the body twice: once at the top level here and once inside
        // the script object built below. Each copy is built into its own JSONArray.
        if (!segments.isNullOrEmpty()) {
            val arr = org.json.JSONArray(); segments.forEach { arr.put(it) }; body.put("segments", arr)
        }
        // A script object is attached when scriptBody is non-blank or segments is non-empty. For
        // example, scriptBody = null with one segment gives script
        // {"body":"","outline":"","segments":[…]}. orEmpty keeps the body and outline keys present
        // in that case.
        if (!scriptBody.isNullOrBlank() || !segments.isNullOrEmpty()) {
            val script = JSONObject().put("body", scriptBody.orEmpty())
                .put("outline", scriptOutline.orEmpty())
            // emotion is copied into the script object as well as the top-level "emotion" key set
            // earlier.
            if (!emotion.isNullOrBlank()) script.put("emotion", emotion)
            if (!segments.isNullOrEmpty()) {
                val arr = org.json.JSONArray(); segments.forEach { arr.put(it) }
                script.put("segments", arr)
            }
            body.put("script", script)
        }
        return HttpClient.post("/v1/koubo/jobs", body)
    }

    // ---- scene variants ----

    fun sceneSession(): JSONObject = HttpClient.get("/v1/koubo/portraits/scene-variants/session")

    /**
     * portrait_id and count are always sent, and count defaults to 5 with no range check.
     * scene_brief is added only when non-blank.
     */
    fun startSceneVariants(portraitId: String, count: Int = 5, sceneBrief: String? = null): JSONObject {
        val body = JSONObject().put("portrait_id", portraitId).put("count", count)
        if (!sceneBrief.isNullOrBlank()) body.put("scene_brief", sceneBrief)
        return HttpClient.post("/v1/koubo/portraits/scene-variants", body)
    }

    fun cancelSceneSession(): JSONObject =
        HttpClient.post("/v1/koubo/portraits/scene-variants/cancel", JSONObject())

    /**
     * Same body shape as commitPortraitBatch: ordered indexes, plus activate only when non-null.
     * It posts to the scene-variants commit path instead.
     */
    fun commitSceneVariants(indexes: List<Int>, activate: Int? = null): JSONObject {
        val arr = org.json.JSONArray().apply { indexes.forEach { put(it) } }
        val body = JSONObject().put("indexes", arr)
        if (activate != null) body.put("activate", activate)
        return HttpClient.post("/v1/koubo/portraits/scene-variants/commit", body)
    }

    /**
     * The index is placed in the path. This only builds the URL for a candidate file and does not
     * request it.
     */
    fun sceneVariantURL(index: Int): String =
        HttpClient.absoluteURL("/v1/koubo/portraits/scene-variants/file/$index")

    fun getJob(id: String): JSONObject = HttpClient.get("/v1/koubo/jobs/$id")

    fun cancelJob(id: String): JSONObject =
        HttpClient.post("/v1/koubo/jobs/$id/cancel", JSONObject())

    fun deleteJob(id: String): JSONObject = HttpClient.delete("/v1/koubo/jobs/$id")

    /**
     * The slice index goes in the body, not the path. The job id selects the job.
     */
    fun retrySlice(id: String, index: Int): JSONObject =
        HttpClient.post("/v1/koubo/jobs/$id/retry-slice", JSONObject().put("index", index))

    /**
     * The query is added before the path is made absolute. resultURL("a", true) resolves
     * "/v1/koubo/jobs/a/result?download=1", and the default false leaves no query.
     */
    fun resultURL(id: String, download: Boolean = false): String =
        HttpClient.absoluteURL("/v1/koubo/jobs/$id/result" + if (download) "?download=1" else "")

    /**
     * A getter with a constant result, so every read returns true.
     */
    val enabled: Boolean get() = true
}
