package com.sylelio.koubo.ui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft
import com.sylelio.koubo.ui.theme.paper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun VoiceWizardScreen(
    store: DemoStore,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf("source") } // source / read / upload
    var selectedVoice by remember { mutableStateOf("") }
    // The script starts from store.refText and falls back to a built-in line when that is blank.
    var refText by remember {
        mutableStateOf(
            store.refText.ifBlank {
                "你好，这里是小宇电台。今天用三十秒，和你分享一件值得关注的事。"
            },
        )
    }
    var recording by remember { mutableStateOf(false) }
    var processing by remember { mutableStateOf(false) }
    val recorderRef = remember { mutableStateOf<AudioRecord?>(null) }
    val fileRef = remember { mutableStateOf<File?>(null) }
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    // Runs once when the screen leaves composition. It stops and releases any live recorder and
    // the preview player so the microphone and playback never outlive the screen.
    DisposableEffect(Unit) {
        onDispose {
            recorderRef.value?.stop()
            recorderRef.value?.release()
            recorderRef.value = null
            playerRef.value?.release()
            playerRef.value = null
        }
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri != null) {
            // This disables the button while the file uploads. The finally block resets it on
            // every outcome.
            processing = true
            scope.launch {
                try {
                    // The profile is saved with the key and hash returned by the upload. onDone
                    // runs only when both the upload and the save succeed; on an exception the
                    // user stays here with a toast.
                    val (key, h) = store.uploadVoiceAudio(context, uri)
                    store.saveUploadedProfile(key, h, refText)
                    store.showToast("上传成功 · 开始出片")
                    onDone()
                } catch (e: Exception) {
                    store.showToast("上传失败：${e.message}")
                } finally {
                    processing = false
                }
            }
        }
    }
    // A grant does not start recording by itself. Only a denial gives feedback.
    val micPerm = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) store.showToast("需要麦克风权限")
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(studioBg),
    ) {
        // studio topbar
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("<") }
            Text(
                "初始化 · 音色",
                Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
        }
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            WizRail(1, 2)
            PageHeader(
                title = when (mode) {
                    "read" -> "朗读话术"
                    "upload" -> "上传语音"
                    else -> "克隆音色"
                },
                sub = when (mode) {
                    "read" -> "保持平稳，吐字清晰"
                    "upload" -> "选用现成 wav / mp3 / m4a"
                    else -> "录音或上传；完成后即可出片（场景在出片第 3 步选择）"
                },
            )
            // Source mode shows the method choice and online voices. Read and upload modes show
            // the editable script instead.
            if (mode == "source") {
                // 卡片：录音 / 上传
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    ChoiceCard(
                        "1 · 录音",
                        "麦克风朗读",
                        selectedVoice == "record",
                        { selectedVoice = "record" },
                        Modifier.weight(1f),
                    )
                    ChoiceCard(
                        "2 · 上传",
                        "现成语音文件",
                        selectedVoice == "upload",
                        { selectedVoice = "upload" },
                        Modifier.weight(1f),
                    )
                }
                Spacer(Modifier.height(14.dp))
                // 在线音色 · 试听
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .border(1.dp, studioBorder, RoundedCornerShape(14.dp))
                        .background(paper)
                        .padding(14.dp),
                ) {
                    Text(
                        "在线音色 · 小宇电台",
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = studioInk,
                    )
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each pair is an id and its label. The id is what gets stored in
                        // selectedVoice and later saved as the profile.
                        listOf("male" to "男声 · longshuo", "female" to "女声 · longyuan")
                            .forEach { (v, label) ->
                                val sel = selectedVoice == v
                                Text(
                                    label,
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(999.dp))
                                        .border(
                                            1.dp,
                                            if (sel) studioTeal else studioBorder,
                                            RoundedCornerShape(999.dp),
                                        )
                                        .background(if (sel) studioTealSoft else paper)
                                        .clickable { selectedVoice = v }
                                        .padding(horizontal = 12.dp, vertical = 8.dp),
                                    fontSize = 13.sp,
                                    color = if (sel) studioTeal else studioInk,
                                    fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                                )
                            }
                    }
                    Spacer(Modifier.height(10.dp))
                    GhostButton(
                        if (selectedVoice == "male" || selectedVoice == "female") "试听预览" else "先点选音色再试听",
                        {
                            // 在线音色试听：不克隆、不落库
                            if (selectedVoice == "male" || selectedVoice == "female") {
                                // Preview plays only the two online voices and saves nothing.
                                // Passing playerRef lets the dispose step release the player.
                                store.previewVoice(selectedVoice, playerRef)
                            }
                        },
                        Modifier.fillMaxWidth(),
                    )
                    Text(
                        "点选切换音色；试听不落库，确认后下一步生效",
                        Modifier.padding(top = 8.dp),
                        color = studioMuted,
                        fontSize = 11.sp,
                    )
                }
            } else {
                // Edits here feed both the clone request and the saved profile's script.
                OutlinedTextField(
                    refText,
                    { refText = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("朗读话术") },
                    minLines = 3,
                )
                Spacer(Modifier.height(10.dp))
                if (mode == "read") {
                    Text(
                        if (recording) {
                            "录音中… 朗读上方文案后点停止并上传"
                        } else {
                            "点击下方开始录音"
                        },
                        color = studioMuted,
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // mint CTA
            TealButton(
                when {
                    // The label cases follow the same order as the click branches, with processing
                    // first. While an upload or clone runs, the label shows "处理中…" and the button
                    // is disabled.
                    processing -> "处理中…"
                    recording -> "停止并上传"
                    mode == "read" -> "开始录音"
                    mode == "upload" -> "选择语音文件"
                    selectedVoice == "record" -> "去朗读"
                    selectedVoice == "upload" -> "去选文件"
                    selectedVoice.isNotBlank() -> "使用该音色"
                    else -> "请先选择方式"
                },
                {
                    // The branch order matters. A tap while recording always stops and uploads,
                    // whatever the mode. Mode checks come before selectedVoice, so a leftover
                    // "record" or "upload" choice does not re-route once the mode has changed.
                    when {
                        recording -> {
                            recording = false
                            processing = true
                            // The token is read before the job starts. If it is null, nothing is
                            // launched and processing is reset at once, so the button does not
                            // stay stuck on "处理中…".
                            val fk = store.token
                            if (fk == null) {
                                processing = false
                                store.showToast("登录已过期，请重新登录")
                            } else {
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        val f = fileRef.value ?: error("无录音")
                                        // A blank script falls back to "你好", so the clone call
                                        // always gets some reference text.
                                        val r = store.api.cloneVoice(fk, f, refText.ifBlank { "你好" })
                                        // UI state changes and navigation go through
                                        // store.withContext rather than running directly on the IO
                                        // dispatcher this job was launched on.
                                        store.withContext {
                                            saveUploadedProfile(r.voice_id, r.sha256, refText)
                                            selectedVoice = r.voice_id
                                            showToast("克隆成功 · 开始出片")
                                            onDone()
                                        }
                                    } catch (e: Exception) {
                                        store.withContext {
                                            showToast("录音+克隆未成功：${e.message}（可改用朗读话术→上传）")
                                            // A failed clone switches to upload mode, giving the
                                            // user a file-based way forward.
                                            mode = "upload"
                                        }
                                    } finally {
                                        // This runs on both success and failure. It deletes the
                                        // temporary recording, drops the recorder reference and
                                        // re-enables the button.
                                        fileRef.value?.delete(); fileRef.value = null
                                        recorderRef.value?.release(); recorderRef.value = null
                                        processing = false
                                    }
                                }
                            }
                        }
                        mode == "read" -> {
                            // Without permission, this tap only asks for it. The user has to tap
                            // again to start recording, because the permission callback only
                            // reports a denial.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                micPerm.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                mode = "read"
                                // Recording is set to true before startMicRecording returns, so
                                // the button turns into "停止并上传" straight away. The value is
                                // corrected below once the recorder and file are known.
                                recording = true
                                processing = false
                                scope.launch {
                                    val (rec, f) = store.startMicRecording(scope, 35000)
                                    recorderRef.value = rec
                                    fileRef.value = f
                                    // It stays true only if both a recorder and an output file
                                    // came back.
                                    recording = rec != null && f != null
                                    // With no recorder, the screen drops to upload mode, so the
                                    // user can still supply audio.
                                    if (rec == null) {
                                        store.showToast("录音权限不足或麦克风被占用")
                                        mode = "upload"
                                    }
                                }
                            }
                        }
                        // The picker is limited to audio MIME types. A cancelled pick returns a
                        // null uri and changes nothing.
                        mode == "upload" -> picker.launch("audio/*")
                        mode == "source" && selectedVoice == "record" -> {
                            mode = "read"
                        }
                        mode == "source" && selectedVoice == "upload" -> {
                            mode = "upload"
                        }
                        // Reached only from source mode with an online voice ("male" or "female")
                        // selected. The voice id fills the first three profile fields and the
                        // fourth is null.
                        selectedVoice.isNotBlank() -> {
                            store.saveVoiceProfileV2(
                                selectedVoice,
                                selectedVoice,
                                selectedVoice,
                                null,
                                refText,
                            )
                            store.showToast("音色已选 · 下一步选择场景并出片")
                            onDone()
                        }
                        else -> {
                            // 待用户选方式
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !processing && (recording || mode == "read" || mode == "upload" || selectedVoice.isNotBlank()),
            )
            if (mode != "source") {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { mode = "source"; recording = false }) { Text("返回") }
            }
        }
    }
}
