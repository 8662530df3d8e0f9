/*
 * Runs a voice-setup wizard in Compose. The user picks a source, then records from the microphone,
 * picks an audio file, or applies a male or female preset. One TealButton reads the current step
 * and choice to choose both its label and its action, so its two `when` blocks must keep matching
 * branch orders. Stopping a recording, picking a file and applying a preset each run in a
 * coroutine that sets busy and calls DemoStore on the live path when KouboApi.enabled, or
 * commitVoice otherwise. On success each then calls finishOnboardingIfReady and onDone. One-line
 * helpers at the end each write a single value into a Compose state holder.
 */
package com.sylelio.koubo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.applyVoicePreset
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.studioTeal
import java.io.File
import kotlinx.coroutines.launch

// ══════════════════════════════════════════════════════════════
// ② Voice wizard (source → record/upload)
// ══════════════════════════════════════════════════════════════

@Composable
private fun VoiceWizardScreen(store: DemoStore, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // step picks which block of the `when` below is drawn, and the main button is disabled
    // whenever it equals "uploading".
    var step by remember { mutableStateOf("source") } // source | read | upload | uploading
    // choice starts empty. On the source step that gives the button its fallback label, and its
    // onClick matches no branch until an option row is tapped.
    var choice by remember { mutableStateOf("") } // record | upload | male | female
    // The reference text goes along with recorded or uploaded audio and with presets on the live
    // path. It can only be edited when KouboApi.enabled.
    var refText by remember { mutableStateOf("你好，很高兴见到你。") }
    // busy disables the main button while a store call is in flight, so a second tap cannot start
    // a second submit.
    var busy by remember { mutableStateOf(false) }

    // ── Recording (AAC/m4a) ──
    var isRecording by remember { mutableStateOf(false) }
    // The recorder and player are kept as state objects, not only as delegated vars, so the same
    // holders can be handed to the disposable effect above.
    val recorderState = remember { mutableStateOf<MediaRecorder?>(null) }
    var recorder by recorderState
    var recordFile by remember { mutableStateOf<File?>(null) }
    val playerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var player by playerState
    // Leaving the screen releases a live recorder and the preview player.
    DisposableEffect(Unit) { RecorderPlayerDisposable(this, recorderState, playerState) }

    // Only a male or female choice can be previewed, and only in live mode. Any earlier player is
    // released first so repeated taps do not stack playback.
    fun previewPreset() {
        if (choice !in listOf("male", "female")) { store.showToast("请先点选男声或女声"); return }
        if (!KouboApi.enabled) { store.showToast("演示模式无预听"); return }
        runCatching { player?.release() }
        val p = MediaPlayer()
        player = p
        p.apply {
            setDataSource(KouboApi.presetRefAudioURL(choice))
            // prepareAsync returns at once and playback starts in this callback once the stream is
            // ready. The error listener returns true to mark the error as handled.
            setOnPreparedListener { it.start() }
            setOnErrorListener { _, _, _ -> store.showToast("预听失败"); true }
            prepareAsync()
        }
    }

    // The permission result is ignored. When permission is missing, startRec only asks and
    // returns, so the user presses the button again after granting.
    val recordPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ -> }

    fun startRec() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        // The timestamp gives each recording its own cache file, and recordFile always points at
        // the newest one.
        val f = File(context.cacheDir, "voice_rec_${System.currentTimeMillis()}.m4a")
        recordFile = f
        // The Context constructor exists from API 31 (S). Older devices use the deprecated
        // no-argument constructor.
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
        recorder = r
        // MediaRecorder requires this order: source, format, encoder, output file, then prepare,
        // then start. Calling a setter out of order throws IllegalStateException. A busy microphone
        // or a failed prepare/start releases the recorder and shows a toast.
        try {
            r.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(f.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            runCatching { r.release() }
            recorder = null
            store.showToast(e.message ?: "录音失败")
            return
        }
        // isRecording turns true only after start succeeded, so the button switches to stop only
        // while a live recorder exists.
        isRecording = true
    }

    fun stopRecAndUpload() {
        scope.launch {
            busy = true
            try {
                // stop() throws when no valid audio was captured. The recorder is released and
                // cleared either way, and that failure is then shown instead of uploading the file.
                val stopped = runCatching { recorder?.stop() }; recorder?.release()
                recorder = null; isRecording = false
                // A failed stop is rethrown here as an exception with a fixed message, which the
                // catch below shows as a toast.
                stopped.getOrElse { error("录音失败") }
                // Live mode uploads the file with refText. Demo mode commits "record" without
                // reading the file.
                val f = recordFile ?: error("无录音文件")
                if (KouboApi.enabled) store.uploadVoiceFile(f, refText)
                else store.commitVoice("record")
                // Onboarding completion and onDone are reached only on success. A failure leaves
                // the user on this screen with a toast.
                store.finishOnboardingIfReady()
                onDone()
            } catch (e: Exception) {
                store.showToast(e.message ?: "录音失败")
            } finally { busy = false }
        }
    }

    // ── Upload ──
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // A null uri means the picker was dismissed, so nothing runs and busy stays false.
        scope.launch {
            busy = true
            try {
                if (KouboApi.enabled) store.uploadVoiceUri(uri, refText)
                else store.commitVoice("file")
                store.finishOnboardingIfReady()
                onDone()
            } catch (e: Exception) {
                store.showToast(e.message ?: "上传失败")
            } finally { busy = false }
        }
    }

    PageHeader("声音", "选择你的声音 · 口播");

    when (step) {
        "source" -> {
            // The sample card plays the preset for the current choice. With no male or female
            // choice it only shows a toast.
            Surface(Modifier.fillMaxWidth().clickable { previewPreset() }, shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("▶", fontSize = 13.sp); Spacer(Modifier.width(8.dp)); Text("声音样本 · 女声", fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(10.dp)); Text("选择你的声音", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text("上传录音以克隆声音，或直接用预设声音开始创作。", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            // A row is highlighted when its value equals choice. Tapping it only sets choice, and
            // moving on happens through the main button.
            VoiceOptionRow("录制我的声音", "现场朗读 10 秒，克隆你的声音", "record", choice) { choice = "record" }
            VoiceOptionRow("上传录音文件", "从本机选择 15~60 秒的 m4a/mp3 录音", "upload", choice) { choice = "upload" }
            VoiceOptionRow("♂ 标准男声", "低沉稳重的男性预设声音", "male", choice) { choice = "male" }
            VoiceOptionRow("♀ 标准女声", "清亮自然的女性预设声音", "female", choice) { choice = "female" }
        }
        "read" -> {
            Text("在安静环境中朗读以下文字：", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(refText, fontWeight = FontWeight.SemiBold, color = studioTeal, modifier = Modifier.padding(vertical = 4.dp))
            Surface(Modifier.fillMaxWidth().height(110.dp), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
                Box(contentAlignment = Alignment.Center) {
                    Text(if (isRecording) "● 录音中…  再按停止并上传" else "🎙  点击下方按钮开始录音", fontSize = 11.sp, color = if (isRecording) studioTeal else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Spacer(Modifier.height(6.dp))
            // The reference text field appears only in live mode, because the demo path never
            // sends refText.
            if (KouboApi.enabled) {
                OutlinedTextField(refText, { refText = it }, Modifier.fillMaxWidth(), label = { Text("参考文字") }, minLines = 1)
                    Text("文字需与上方朗读一致；演示模式忽略语音克隆。", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        "upload" -> {
            // This unselected card acts as a back control. It resets step to "source" but keeps
            // choice, so the button shows the file-pick label again.
            ChoiceCard("取消", "返回选择", false, { step = "source" })
            Spacer(Modifier.height(6.dp))
            Text("请选择一条 3~60 秒的录音，用于克隆你的声音。", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (KouboApi.enabled) {
                OutlinedTextField(refText, { refText = it }, Modifier.fillMaxWidth(), label = { Text("参考文字（与录音内容一致）") }, minLines = 1)
            }
        }
        "uploading" -> {
            // The indeterminate indicator is also rotated through graphicsLayer, from 0 to 360
            // degrees every 900 ms with linear easing, repeating forever.
            Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                val infinite = rememberInfiniteTransition(label = "spin")
                val rot by infinite.animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "rot")
                CircularProgressIndicator(modifier = Modifier.graphicsLayer { rotationZ = rot }, color = studioTeal)
            }
            Text("上传中…", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }
    }
    Spacer(Modifier.height(12.dp))
    TealButton(
        text = when {
            // isRecording is tested first, so the stop label wins whatever the step is. The
            // onClick block below uses the same order.
            isRecording -> "⏹ 停止录音并上传"
            step == "source" && choice == "record" -> "继续 · 下一步"
            step == "source" && choice == "upload" -> "继续 · 选择文件"
            step == "source" && choice in listOf("male", "female") -> "使用当前声音"
            step == "upload" -> "选择音频文件"
            step == "read" -> "🎙  开始录音"
            else -> "准备上传"
        },
        enabled = !busy && step != "uploading",
        onClick = {
            when {
                isRecording -> stopRecAndUpload()
                step == "source" && choice == "record" -> { step = "read" }
                step == "source" && choice == "upload" -> { step = "upload" }
                // Live mode sends the preset name with refText through applyVoicePreset. Demo mode
                // commits the preset name ("male" or "female") directly.
                step == "source" && (choice == "male" || choice == "female") -> {
                    scope.launch {
                        busy = true
                        try {
                            if (KouboApi.enabled) store.applyVoicePreset(choice, refText)
                            else store.commitVoice(choice)
                            store.finishOnboardingIfReady()
                            onDone()
                        } catch (e: Exception) { store.showToast(e.message ?: "提交失败") }
                        finally { busy = false }
                    }
                }
                // The picker is filtered to audio MIME types, and its result arrives in the
                // pickAudio callback above.
                step == "upload" -> pickAudio.launch("audio/*")
                step == "read" -> startRec()
            }
        },
    )
}

@Composable
private fun VoiceOptionRow(title: String, sub: String, value: String, choice: String, onClick: () -> Unit) {
    // Wraps ChoiceCard, turning the comparison of value with choice into its selected flag.
    ChoiceCard(title, sub, value == choice, onClick)
}

/**
 * Reads the current value of the given string state. Reading it inside a composable subscribes
 * that composable to later changes.
 */
internal fun sceneWizardSelection(state: MutableState<String>): String = state.value

/**
 * Returns state.value exactly as sceneWizardSelection does. Only the name differs.
 */
internal fun sceneWizardPending(state: MutableState<String>): String = state.value

private fun sceneWizardFlagValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing value schedules recomposition of every composable that read this state.
 */
internal fun setSceneWizardFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setFaceWizardText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setFaceWizardLabel(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * The whole set is replaced rather than changed in place, so Compose sees a new value and readers
 * recompose.
 */
internal fun setFaceWizardIds(state: MutableState<Set<Int>>, value: Set<Int>) {
    state.value = value
}

/**
 * floatValue writes the primitive float directly into MutableFloatState, with no boxing as a Float
 * object.
 */
internal fun setFaceWizardLevel(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun setFaceWizardStyle(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Assigns a new list reference. Readers see a change only when a different list instance is
 * stored.
 */
internal fun setFaceWizardTags(state: MutableState<List<String>>, value: List<String>) {
    state.value = value
}

private fun setVoiceWizardTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVoiceWizardStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setVoiceWizardLabel(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Only stores the new recorder. Any recorder held before is not stopped or released here.
 */
private fun setVoiceWizardRecorder(state: MutableState<MediaRecorder?>, value: MediaRecorder?) {
    state.value = value
}

private fun setVoiceWizardFile(state: MutableState<File?>, value: File?) {
    state.value = value
}

/**
 * Only replaces the stored player. Releasing the previous one is left to the caller.
 */
private fun setVoiceWizardPlayer(state: MutableState<MediaPlayer?>, value: MediaPlayer?) {
    state.value = value
}

/**
 * Like the other setters, it assigns the value straight through, with no checks on the text.
 */
private fun setSceneWizardText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSceneWizardNote(state: MutableState<String>, value: String) {
    state.value = value
}
