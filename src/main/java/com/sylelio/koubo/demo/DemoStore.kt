/*
 * Holds the app's session, profile, script, production-draft and job state as Compose state, and
 * persists the session, the onboarding flag and the script segments in the koubo_session
 * SharedPreferences. UI code reads these fields and calls the methods, which fetch or save through
 * KouboApi on Dispatchers.IO. Results come back through applyProfile, the parse helpers or the
 * *Action classes. The production flow narrows the draft step by step: choosing a portrait unlocks
 * step 2, a scene unlocks step 3 and a body unlocks step 4, and then startJob passes the draft to
 * createJobRequest. applyLogin and bootstrap copy the token into HttpClient.token, and logout
 * clears it.
 */
package com.sylelio.koubo.demo

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.sylelio.koubo.api.AuthApi
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.ui.copyUriToCache
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

const val READ_SCRIPT = "你好，这里是小宇电台。今天用三十秒，和你分享一件值得关注的事。"

/**
 * App 的状态中心：字段都是 Compose 状态，在主线程写；网络调用经 KouboApi 在 IO 线程进行。
 */
class DemoStore(private val context: Context, private val scope: CoroutineScope) {

    // ---- session / account ----

    val sessionPrefs: SharedPreferences = context.getSharedPreferences("koubo_session", Context.MODE_PRIVATE)

    var bootstrapError by mutableStateOf<String?>(null)
    var loggedIn by mutableStateOf(false)
    var token by mutableStateOf<String?>(null)
    var ownerId by mutableStateOf("")
    var phone by mutableStateOf("")
    var phoneMasked by mutableStateOf("")
    var displayName by mutableStateOf("")
    var ageStatus by mutableStateOf("")

    /**
     * Read once from prefs at construction, so the first screen can route before any network call.
     * Writes should go through onboardingCompleted so that prefs stay in step with it.
     */
    private var onboarded by mutableStateOf(sessionPrefs.getBoolean("onboarding_completed", false))

    /** 保存在 sessionPrefs 里，重启后首屏直接按它选路由。 */
    var onboardingCompleted: Boolean
        get() = onboarded
        set(value) {
            onboarded = value
            // apply() writes the preference asynchronously, but the Compose state above already
            // holds the new value.
            sessionPrefs.edit().putBoolean("onboarding_completed", value).apply()
        }

    /** 恢复保存的会话（owner_id 在即视为已登录）。 */
    fun bootstrap() {
        try {
            val owner = sessionPrefs.getString("owner_id", null)
            val saved = sessionPrefs.getString("token", null)
            // Both owner_id and token must be non-blank to restore a session. Otherwise every
            // field keeps its default and loggedIn stays false.
            if (!owner.isNullOrBlank() && !saved.isNullOrBlank()) {
                token = saved
                HttpClient.token = saved
                ownerId = owner
                phone = sessionPrefs.getString("phone", "").orEmpty()
                phoneMasked = sessionPrefs.getString("phone_masked", "").orEmpty()
                displayName = sessionPrefs.getString("display_name", "").orEmpty()
                ageStatus = sessionPrefs.getString("age_status", "").orEmpty()
                loggedIn = true
            }
        } catch (e: Exception) {
            // The message carries the exception class, its message and the full stack trace.
            bootstrapError = buildBootstrapError("启动失败", e)
        }
    }

    /**
     * Stores the login in state, in HttpClient and in prefs. A null or blank ownerId falls back to
     * the phone, e.g. ownerId null with phone "12345678901" stores owner_id "12345678901".
     */
    suspend fun applyLogin(
        token: String?,
        phone: String,
        phoneMasked: String?,
        displayName: String?,
        ageStatus: String?,
        ownerId: String?,
    ) {
        this.token = token
        HttpClient.token = token
        this.phone = phone
        this.phoneMasked = phoneMasked.orEmpty()
        this.displayName = displayName.orEmpty()
        this.ageStatus = ageStatus.orEmpty()
        this.ownerId = ownerId?.takeIf { it.isNotBlank() } ?: phone
        sessionPrefs.edit()
            .putString("token", token)
            .putString("phone", phone)
            .putString("phone_masked", this.phoneMasked)
            .putString("display_name", this.displayName)
            .putString("age_status", this.ageStatus)
            .putString("owner_id", this.ownerId)
            .apply()
        // 先取回资料（onboarding_completed），KouboRoot 才能在登录的同一刻选对首屏
        runCatching { refreshProfile() }
        // runCatching swallows a failed profile fetch, so login still completes using the
        // onboarding flag already held.
        loggedIn = true
    }

    fun logout() {
        // The token is captured before it is cleared, so the server logout below can still send
        // it.
        val old = token
        // The reset action runs as its own coroutine on scope, separately from the lines that
        // follow.
        scope.launch { LogoutResetAction(this@DemoStore).perform() }
        token = null
        HttpClient.token = null
        // With no previous token, no server logout is sent.
        if (!old.isNullOrBlank()) scope.launch { AuthApi().logout(HttpClient.base, old) }
    }

    /**
     * Prefers the server-masked value. Otherwise a number of 7 or more characters keeps its first
     * 3 and last 4, e.g. "12345678901" becomes "123****8901"; shorter numbers are returned
     * unmasked.
     */
    fun maskPhone(): String = phoneMasked.ifBlank {
        if (phone.length >= 7) phone.take(3) + "****" + phone.takeLast(4) else phone
    }

    // ---- app / ui plumbing ----

    fun buildBootstrapError(title: String, t: Throwable): String =
        "$title\n${t::class.java.name}: ${t.message}\n\n${t.stackTraceToString()}"

    fun showToast(msg: String) {
        // Toast needs the main looper, so calls from other threads are posted to it.
        if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        else Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
    }

    // ---- profile / onboarding ----

    var refText by mutableStateOf("")
    var cameraPrompt by mutableStateOf("")
    var hasPortrait by mutableStateOf(false)
    var hasRefAudio by mutableStateOf(false)
    var portraitSource by mutableStateOf("")
    var voiceSource by mutableStateOf("")
    var portraitUrl by mutableStateOf("")
    var sceneId by mutableStateOf("")

    /** 素材齐了：有形象，也有参考音频。 */
    fun ready(): Boolean = hasPortrait && hasRefAudio

    /** 服务端资料（profile 回包）写进本地状态。 */
    fun applyProfile(p: JSONObject) {
        // optString and optBoolean yield "" and false for missing keys, so a field absent from the
        // reply clears the local value instead of keeping it.
        displayName = p.optString("display_name")
        cameraPrompt = p.optString("camera_prompt")
        refText = p.optString("ref_text")
        hasPortrait = p.optBoolean("has_portrait")
        hasRefAudio = p.optBoolean("has_ref_audio")
        portraitSource = p.optString("portrait_source")
        voiceSource = p.optString("voice_source")
        portraitUrl = p.optString("portrait_url")
        sceneId = p.optString("scene_id")
        // Goes through the property setter, so the flag is also written to sessionPrefs.
        onboardingCompleted = p.optBoolean("onboarding_completed")
    }

    /** 重新拉取资料；失败时抛出，由调用处提示。 */
    suspend fun refreshProfile() {
        // Fetches on IO and applies on Main because the fields are Compose state. Exceptions from
        // getProfile reach the caller.
        val p = withContext(Dispatchers.IO) { KouboApi.getProfile() }
        withContext(Dispatchers.Main) { applyRefreshedProfile(this@DemoStore, p) }
    }

    /** 素材资料页的保存：先写进本地，再在 scope 上存到服务端（失败提示）。 */
    fun saveProfile(name: String, ref: String, camera: String) {
        // Local fields change first so the UI updates at once. The server reply then overwrites
        // them, including hasPortrait and the onboarding flag.
        displayName = name
        refText = ref
        cameraPrompt = camera
        scope.launch {
            try {
                applyProfile(withContext(Dispatchers.IO) { saveProfileRequest(this@DemoStore, markOnboardedIfReady = false) })
            } catch (e: Exception) {
                showToast("保存失败: ${e.message}")
            }
        }
    }

    /** 保存资料；形象和音色都齐了（ready）才一并标记 onboarding_completed。失败时抛出。 */
    suspend fun finishOnboardingIfReady() {
        // Same request as saveProfile but with markOnboardedIfReady true. The reply is applied on
        // Main, and exceptions propagate.
        val p = withContext(Dispatchers.IO) { saveProfileRequest(this@DemoStore, markOnboardedIfReady = true) }
        withContext(Dispatchers.Main) { applyProfile(p) }
    }

    /** 形象这一步完成（source：upload 或预设性别；variantIndex 为存入形象库时启用的候选）。 */
    fun commitPortrait(source: String, variantIndex: Int? = null) {
        // Only local flags change here; nothing is sent to the server.
        hasPortrait = true
        portraitSource = source
    }

    /** 音色这一步完成（source：upload / record / file 或预设性别）。 */
    fun commitVoice(source: String) {
        hasRefAudio = true
        voiceSource = source
    }

    /**
     * Runs upload and commit on IO; uploadPortraitAndCommit switches to Main for the commit
     * itself.
     */
    suspend fun uploadPortraitFile(file: File) = withContext(Dispatchers.IO) { uploadPortraitAndCommit(file, this@DemoStore) }

    suspend fun uploadVoiceFile(file: File, refText: String) =
        withContext(Dispatchers.IO) { uploadVoiceAndCommit(file, refText, this@DemoStore) }

    /**
     * Copies the content Uri to a cache file named voice_upload.m4a, then uploads it like a
     * recorded file.
     */
    suspend fun uploadVoiceUri(uri: Uri, refText: String) =
        uploadVoiceFile(withContext(Dispatchers.IO) { copyUriToCache(context, uri, "voice_upload.m4a") }, refText)

    /** 试听在线音色（不落库）：播放预设参考音频；播放器放进 player，由页面释放。 */
    fun previewVoice(voice: String, player: MutableState<MediaPlayer?>) {
        // Releases the previous player first; runCatching absorbs errors if that player was
        // already released.
        runCatching { player.value?.release() }
        player.value = MediaPlayer().apply {
            setDataSource(KouboApi.presetRefAudioURL(voice))
            setOnPreparedListener { it.start() }
            setOnErrorListener { _, _, _ -> showToast("预听失败"); true }
            // Streams the preset URL without blocking, and playback starts in the prepared
            // callback. Returning true from the error listener marks the error handled.
            prepareAsync()
        }
    }

    /** 最近一次录音的写入任务：停止录音后等它结束（wav 头已补好）再上传文件。 */
    var micWriter: Job? = null
        /**
         * Replaced on each successful startMicRecording.
         */
        private set

    /**
     * 麦克风录音：16 kHz 单声道 PCM 在 scope 上写进缓存目录的 wav，最长 maxMs，录音机停下后补好 wav 头。
     * 没有权限或麦克风被占用时返回 (null, null)。
     */
    @SuppressLint("MissingPermission")
    fun startMicRecording(scope: CoroutineScope, maxMs: Int): Pair<AudioRecord?, File?> {
        // 16 kHz mono at 16 bits is 32000 bytes per second, which sets both the size limit and the
        // header's byte rate.
        val rate = 16000
        // The buffer is at least 4096 bytes even when the device minimum is smaller.
        val buf = ByteArray(maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4096))
        // A constructor exception yields null instead of escaping.
        val rec = runCatching {
            AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buf.size)
        }.getOrNull()
        // Only an initialized recorder is started. The next check then catches both a failed init
        // and a recorder that did not begin recording, e.g. because the mic is busy.
        if (rec != null && rec.state == AudioRecord.STATE_INITIALIZED) rec.startRecording()
        if (rec == null || rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            rec?.release()
            return null to null
        }
        val file = File(context.cacheDir, "voice_rec_${System.currentTimeMillis()}.wav")
        micWriter = scope.launch(Dispatchers.IO) {
            RandomAccessFile(file, "rw").use { out ->
                out.write(wavHeader(rate, 0))
                var total = 0
                // The byte limit is rate*2*maxMs/1000, e.g. maxMs 30000 gives 960000 bytes. The
                // loop also ends when the recorder leaves the recording state or read returns 0 or
                // an error code. The limit is checked before each read, so the final chunk can
                // carry the total up to one buffer past it.
                while (total < rate * 2L * maxMs / 1000 && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val n = rec.read(buf, 0, buf.size)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                out.seek(0)
                // The rewritten header has RIFF size 36+dataLen, PCM format 1, one channel, byte
                // rate rate*2, block align 2 and 16 bits per sample.
                out.write(wavHeader(rate, total))
            }
        }
        // The caller owns the recorder; stopping it makes the loop's recording-state check fail,
        // which ends the writer.
        return rec to file
    }

    /** 单声道 16 位 PCM 的 44 字节 wav 头。 */
    private fun wavHeader(rate: Int, dataLen: Int): ByteArray =
        ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataLen)
            .array()

    // 场景向导（另一版本）用的状态与确认：场景和导演描述记进制作草稿。
    var status by mutableStateOf("")
    var chip by mutableStateOf("")

    /**
     * Resets the draft scene to "studio" with an empty camera prompt.
     */
    fun advanceRecordingToProductionPlanning() = setProduceScene("studio", "")

    /**
     * Records the scene, calls onConfirmed(true) and returns true, with no other outcome.
     */
    fun confirmProduction(sceneId: String, cameraPrompt: String, onConfirmed: (Boolean) -> Unit): Boolean {
        setProduceScene(sceneId, cameraPrompt)
        onConfirmed(true)
        return true
    }

    // ---- portraits ----

    var portraits by mutableStateOf<List<PortraitItem>>(emptyList())
    var activePortraitId by mutableStateOf("")

    /** 形象库：{items:[{id, name, url, active}], active_id}。 */
    suspend fun refreshPortraits() {
        // When KouboApi is disabled, the demo list replaces the server call.
        if (!KouboApi.enabled) return refreshPortraitsDemo(this)
        val o = withContext(Dispatchers.IO) { KouboApi.listPortraits() }
        // A missing items array gives an empty list, which still goes through applyPortraitList.
        val items = o.optJSONArray("items") ?: JSONArray()
        val list = ArrayList<PortraitItem>()
        for (i in 0 until items.length()) {
            val p = items.getJSONObject(i)
            list.add(PortraitItem(p.optString("id"), p.optString("name"), p.optString("url"), p.optBoolean("active")))
        }
        // A missing active_id arrives as an empty string.
        applyPortraitList(this, list, o.optString("active_id"))
    }

    /** 选为本次制作的形象，并在服务端激活（失败忽略，开始制作时还会再激活一次）。 */
    fun selectProducePortrait(id: String) {
        produceDraft = produceDraft.copy(portraitId = id)
        // The draft changes immediately; the activation result or error is dropped.
        scope.launch(Dispatchers.IO) { runCatching { activatePortraitRemote(id) } }
    }

    // ---- backgrounds / studios / worlds ----

    var systemStudios by mutableStateOf<List<WorldPacks.World>>(emptyList())
    var backgrounds by mutableStateOf<List<BackgroundItem>>(emptyList())

    /** 我的空镜 {items:[{id, name, url, source}], system:[{id}]}；服务端没给系统场景时用内置演播厅。 */
    suspend fun refreshBackgrounds() {
        // When KouboApi is disabled, only the built-in studios are set.
        if (!KouboApi.enabled) return SetSystemStudiosAction(this).perform()
        val o = withContext(Dispatchers.IO) { KouboApi.listBackgrounds() }
        val items = o.optJSONArray("items") ?: JSONArray()
        val users = ArrayList<BackgroundItem>()
        for (i in 0 until items.length()) {
            val b = items.getJSONObject(i)
            // Entries without a source default to "upload".
            users.add(BackgroundItem(b.optString("id"), b.optString("name"), b.optString("url"), b.optString("source", "upload")))
        }
        val system = o.optJSONArray("system") ?: JSONArray()
        // mapNotNull drops system ids that the WorldPacks catalog does not know.
        val systemList = (0 until system.length()).mapNotNull { WorldPacks.find(system.getJSONObject(it).optString("id")) }
        ApplyBackgroundsAction(systemList, users, this).perform()
        // Runs after the apply step, so it sees the list just set and can fall back to the
        // built-in studios.
        EnsureSystemStudiosAction(this).perform()
    }

    /**
     * Looks in the current system studios first and then in the full WorldPacks catalog, so ids
     * the server did not offer still resolve.
     */
    fun findWorld(id: String): WorldPacks.World? = systemStudios.firstOrNull { it.id == id } ?: WorldPacks.find(id)

    fun findWorldByGenre(genre: String): WorldPacks.World? =
        systemStudios.firstOrNull { it.genre == genre } ?: WorldPacks.findByGenre(genre)

    // ---- script ----

    var body by mutableStateOf("")
    var outline by mutableStateOf("")
    var defaultEmotion by mutableStateOf("warm")
    /**
     * Restored from the JSON that persistSegments saves. With no saved value it starts empty.
     */
    var _scriptSegments by mutableStateOf(
        sessionPrefs.getString("script_segments", null)?.let { parseSegments(JSONArray(it)) } ?: emptyList(),
    )
    val scriptSegments: List<ScriptSegment> get() = _scriptSegments
    var scriptRevs by mutableStateOf<List<ScriptRev>>(emptyList())
        private set
    var browsingRevId by mutableStateOf<Int?>(null)
        private set

    /**
     * Changes the body without scheduling a save, unlike setBody.
     */
    fun updateBody(text: String) {
        body = text
    }

    private var scriptSave: Job? = null

    /** 第 3 步的编辑：更新正文，停笔片刻后把工作稿存回服务端（不提示、不留快照）。 */
    @JvmName("setBodyAndSave") // body 属性的 setter 已占用 setBody(String)
    fun setBody(text: String) {
        body = text
        // Each call cancels the pending save, so only text left unchanged for 800 ms is sent. Save
        // errors are ignored.
        scriptSave?.cancel()
        scriptSave = scope.launch(Dispatchers.IO) {
            delay(800)
            runCatching { saveScriptRequest(this@DemoStore, text) }
        }
    }

    /** 按每秒约 4 字（不计空白）估算口播时长。 */
    fun estSeconds(text: String): Int = (text.replace(Regex("\\s"), "").length + 3) / 4

    fun parseSegments(arr: JSONArray): List<ScriptSegment> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // A blank or missing emotion becomes "warm", the same default as defaultEmotion.
        ScriptSegment(
            text = o.optString("text"),
            emotion = o.optString("emotion").ifBlank { "warm" },
            styleHint = o.optString("style_hint"),
            portraitId = o.optString("portrait_id"),
            cameraPrompt = o.optString("camera_prompt"),
            worldId = o.optString("world_id"),
        )
    }

    /**
     * Uses the same keys parseSegments reads, so saved and sent segments parse back identically.
     */
    fun segmentsToJson(): List<JSONObject> = _scriptSegments.map {
        JSONObject().put("text", it.text).put("emotion", it.emotion).put("style_hint", it.styleHint)
            .put("portrait_id", it.portraitId).put("camera_prompt", it.cameraPrompt).put("world_id", it.worldId)
    }

    fun persistSegments() {
        // Stored under script_segments, which the constructor reads on the next launch.
        sessionPrefs.edit().putString("script_segments", JSONArray(segmentsToJson()).toString()).apply()
    }

    fun applySuggestedSegments(segs: List<ScriptSegment>) {
        // Replaces the whole list and persists it in the same call.
        _scriptSegments = segs
        persistSegments()
    }

    fun clearSegments() = applySuggestedSegments(emptyList())

    /** 分句实际用的形象：本句绑定的，否则跟随本次制作的形象。 */
    fun effectiveSegPortraitId(seg: ScriptSegment): String =
        seg.portraitId.trim().ifBlank { produceDraft.portraitId.ifBlank { activePortraitId } }

    /**
     * An index outside the list changes nothing, but the list is still saved again.
     */
    fun setSegPortrait(index: Int, portraitId: String) =
        applySuggestedSegments(_scriptSegments.mapIndexed { i, s -> if (i == index) s.copy(portraitId = portraitId) else s })

    fun browseRev(id: Int?) {
        browsingRevId = id
    }

    fun adoptRev(id: Int) {
        // An unknown id leaves body unchanged.
        scriptRevs.firstOrNull { it.id == id }?.let { body = it.body }
    }

    fun pushScriptRev(body: String, label: String) {
        // The new id is one past the largest existing id, so the first revision gets 1.
        val id = (scriptRevs.maxOfOrNull { it.id } ?: 0) + 1
        scriptRevs = (scriptRevs + ScriptRev(id, body, System.currentTimeMillis(), label)).sortedWith(ScriptRevIdDescending())
    }

    /** 文案协助；失败时提示并返回空串（不出建议）。 */
    suspend fun assist(body: String, instruction: String): String = try {
        // Uses mode null and keeps only the reply text; any segments in the reply are still
        // applied.
        assistScriptMode(null, instruction, body).text
    } catch (e: Exception) {
        showToast(e.message ?: "协助失败")
        ""
    }

    /** 协助回复 {text, segments?}：带回的分句直接替换当前分句。 */
    suspend fun assistScriptMode(mode: String?, message: String, body: String): AssistResult {
        val o = withContext(Dispatchers.IO) {
            // Current segments are sent only when there are some; otherwise null is passed.
            KouboApi.assistScript(message, body, outline, mode, segmentsToJson().takeIf { scriptSegments.isNotEmpty() }, defaultEmotion)
        }
        val applied = Ref.BooleanRef()
        o.optJSONArray("segments")?.takeIf { it.length() > 0 }?.let { applyAssistSegments(it, applied) }
        // applied stays false unless applyAssistSegments sets it, including when the reply has no
        // non-empty segments array.
        return AssistResult(o.optString("text"), applied.element)
    }

    suspend fun loadScriptFromServer() {
        scriptSave?.join() // 还没存上的编辑先存，再取服务端的稿
        val o = withContext(Dispatchers.IO) { KouboApi.getScript() }
        // Missing fields arrive as empty strings, and a missing segments array arrives as null.
        LoadScriptApplyAction(o.optString("body"), o.optString("outline"), o.optString("emotion"), o.optJSONArray("segments"), this).perform()
    }

    fun saveScript(text: String, snapshot: Boolean) {
        // Returns immediately; the save runs on scope.
        scope.launch { saveScriptWithSnapshot(this@DemoStore, text, snapshot) }
    }

    // ---- produce draft / steps / scene ----

    var produceDraft by mutableStateOf(ProduceDraft())
    var produceStep by mutableStateOf(1)

    fun goToProduceStep(step: Int) {
        produceStep = step
    }

    /** 条件已齐的最远一步：选了形象到 2，有场景到 3，有正文到 4。 */
    fun produceMaxStep(): Int = when {
        // Checks run in order, so a missing portrait caps the result at 1 even when a body exists.
        // E.g. portrait and scene set but body blank gives 3.
        produceDraft.portraitId.isBlank() -> 1
        !hasProduceScene() -> 2
        body.isBlank() -> 3
        else -> 4
    }

    /**
     * Steps below 1 or beyond the furthest ready step are refused.
     */
    fun canJumpProduceStep(target: Int): Boolean = target in 1..produceMaxStep()

    /** 内置世界或我的空镜（bg_*）都算已选场景。 */
    fun hasProduceScene(): Boolean =
        findWorld(produceDraft.worldId) != null || WorldPacks.isUserBackgroundId(produceDraft.worldId)

    fun ensureProduceSceneForScript() {
        // Falls back to the classic world and its camera only when no scene is chosen.
        if (!hasProduceScene()) setProduceClassicWorld(true)
    }

    /** applyCamera：同时换成该场景推荐的机位与镜头描述（我的空镜回到固定机位）。 */
    fun setProduceWorld(worldId: String, applyCamera: Boolean) {
        val w = findWorld(worldId)
        produceDraft = produceDraft.copy(worldId = worldId)
        if (applyCamera) {
            // An id the catalog doesn't resolve, such as a bg_ background, gets camera mode
            // "static" and an empty prompt.
            produceDraft = produceDraft.copy(cameraMode = w?.recommendedCamera ?: "static", cameraPrompt = w?.cameraSubject.orEmpty())
        }
    }

    /**
     * Background ids go into worldId too, where hasProduceScene and the preview methods recognise
     * them.
     */
    fun setProduceUserBackground(item: BackgroundItem, applyCamera: Boolean) = setProduceWorld(item.id, applyCamera)

    fun setProduceClassicWorld(applyCamera: Boolean) = setProduceWorld(WorldPacks.CLASSIC.id, applyCamera)

    fun setProduceScene(sceneId: String, cameraPrompt: String) {
        // Leaves worldId untouched; sceneId is a separate draft field.
        produceDraft = produceDraft.copy(sceneId = sceneId, cameraPrompt = cameraPrompt)
    }

    fun setProduceTransition(t: String) {
        produceDraft = produceDraft.copy(transition = t)
    }

    /** 内置演播厅的底图（assets 路径）；远程底图与我的空镜走 scenePreviewUrl。 */
    fun scenePreviewAsset(): String =
        findWorld(produceDraft.worldId)?.previewAsset?.takeUnless { it.startsWith("http") }.orEmpty()

    fun scenePreviewUrl(): String {
        val id = produceDraft.worldId
        // A user background uses the listed URL, or the server file URL when the list lacks that
        // id.
        if (WorldPacks.isUserBackgroundId(id)) return backgrounds.firstOrNull { it.id == id }?.url ?: KouboApi.backgroundFileURL(id)
        // Returns only http previews; local asset paths go through scenePreviewAsset, so those
        // give "".
        return findWorld(id)?.previewAsset?.takeIf { it.startsWith("http") }.orEmpty()
    }

    fun sceneLabel(): String =
        findWorld(produceDraft.worldId)?.label ?: backgrounds.firstOrNull { it.id == produceDraft.worldId }?.name.orEmpty()

    fun appendEvent(text: String) {
        // Only writes to logcat under the tag DemoStore.
        Log.i("DemoStore", text)
    }

    /**
     * 立即返回占位 id "job-pending"（正文为空则返回空串，不开始）；任务在 IO 上提交，
     * 服务端建好后真实任务放进 jobs 并成为 activeJob。
     */
    fun startJob(): String {
        if (body.isBlank()) {
            showToast("先写好文案吧")
            return ""
        }
        // Falls back to the active library portrait when the draft has none.
        val pid = produceDraft.portraitId.ifBlank { activePortraitId }
        val cam = CameraModes.compose(produceDraft.cameraPrompt, produceDraft.cameraMode)
        // The placeholder appears at once with progress 5 while the request is in flight.
        activeJob = ActiveJob("job-pending", 5, "queued", "提交中…", emptyList())
        scope.launch {
            try {
                val job = parseJob(withContext(Dispatchers.IO) { createJobRequest(pid, this@DemoStore, cam) })
                // The new job goes to the front, and any older entry with the same id is dropped.
                jobs = listOf(job) + jobs.filterNot { it.id == job.id }
                // Progress is clamped to 5..95, e.g. a reply of 0 shows 5 and 100 shows 95. A
                // blank phase falls back to the status.
                activeJob = ActiveJob(job.id, job.progress.coerceIn(5, 95), job.phase.ifBlank { job.status }, job.sub, job.logs)
            } catch (e: Exception) {
                // A failure clears the placeholder, so no pending job stays visible.
                activeJob = null
                showToast(e.message ?: "提交失败")
            }
        }
        return "job-pending"
    }

    // ---- jobs ----

    var jobs by mutableStateOf<List<DemoJob>>(emptyList())
    var activeJob by mutableStateOf<ActiveJob?>(null)

    suspend fun refreshJobs() {
        // A missing items array gives an empty list, which is still applied.
        val items = withContext(Dispatchers.IO) { KouboApi.listJobs() }.optJSONArray("items") ?: JSONArray()
        val list = ArrayList<DemoJob>()
        for (i in 0 until items.length()) list.add(parseJob(items.getJSONObject(i)))
        ApplyJobsAction(list, this).perform()
    }

    fun parseJob(o: JSONObject): DemoJob {
        // Missing logs or failed_slices become empty lists, and other missing fields become "" or
        // 0.
        val logs = o.optJSONArray("logs") ?: JSONArray()
        val failed = o.optJSONArray("failed_slices") ?: JSONArray()
        return DemoJob(
            id = o.optString("id"),
            title = o.optString("title"),
            status = o.optString("status"),
            at = o.optString("at"),
            progress = o.optInt("progress"),
            phase = o.optString("phase"),
            sub = o.optString("sub"),
            error = o.optString("error"),
            resultUrl = o.optString("result_url"),
            scriptBody = o.optString("script_body"),
            logs = List(logs.length()) { logs.getString(it) },
            failedSlices = List(failed.length()) { failed.getInt(it) },
            segments = o.optJSONArray("segments")?.let { parseSegments(it) }.orEmpty(),
            queueAhead = o.optInt("queue_ahead"),
            etaSec = o.optInt("eta_sec"),
        )
    }

    suspend fun pollJob(id: String): DemoJob? = PollJobAction(id, this).perform()

    suspend fun deleteJobRemote(id: String): JSONObject =
        withContext(Dispatchers.IO) { com.sylelio.koubo.demo.deleteJobRemote(id) }

    fun removeJobLocal(id: String) {
        jobs = jobs.filterNot { it.id == id }
    }

    /** 撤销或远端删除失败时放回原位置。 */
    fun restoreJobLocal(job: DemoJob, index: Int) {
        val rest = jobs.filterNot { it.id == job.id }
        // Any existing copy is removed first and the index is then clamped, e.g. index 7 with 3
        // remaining jobs appends at position 3.
        jobs = rest.toMutableList().apply { add(index.coerceIn(0, rest.size), job) }
    }

    /**
     * Status takes priority, and phase is consulted only for other statuses, e.g. status "running"
     * with a blank phase gives "制作中".
     */
    fun phaseLabel(phase: String, status: String): String = when (status) {
        "succeeded" -> "已完成"
        "failed" -> "生成失败"
        "cancelled" -> "已取消"
        "queued", "pending" -> "排队中"
        else -> when (phase) {
            "tts" -> "合成配音"
            "render" -> "渲染镜头"
            else -> phase.ifBlank { "制作中" }
        }
    }

    // ---- settings ----

    /** 保存称呼（PATCH /auth/me）；成败都用 toast 提示，不抛异常。 */
    suspend fun saveBasicInfo(name: String) {
        val r = AuthApi().updateDisplayName(HttpClient.base, name)
        if (r.ok) {
            // A null name in the reply keeps the name that was sent. The result is also persisted
            // to prefs.
            displayName = r.displayName ?: name
            sessionPrefs.edit().putString("display_name", displayName).apply()
            showToast("已保存")
        } else {
            showToast("保存失败: ${r.error}")
        }
    }

    suspend fun deletePortraitItem(id: String) = DeletePortraitItemAction(id, this).perform()

    /** 删除参考音频，再按服务端返回的资料更新状态。 */
    suspend fun deleteVoice() {
        // The deletion runs on IO, and the returned profile is applied through
        // DeleteVoiceApplyAction.
        val p = withContext(Dispatchers.IO) { KouboApi.deleteRefAudio() }
        DeleteVoiceApplyAction(p, this).perform()
    }
}
