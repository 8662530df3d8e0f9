/*
 * Builds the Compose screens of a setup wizard: a portrait step and a voice step chained by
 * OnboardingScreen, plus a separate scene-confirmation screen. Each screen keeps its UI state in
 * remembered Compose state. Each screen also drives DemoStore through coroutines from
 * rememberCoroutineScope, so that work is cancelled when the screen leaves composition. The
 * portrait step passes its MutableState holders to small top-level helpers that read or write
 * them, such as onImagePicked, onActionClicked and toggleSelection. The voice and scene screens
 * keep local vars and branch on a string mode or scene id, and they call onDone only after their
 * store call returns without failing; otherwise they stay put and show a toast.
 */
package com.sylelio.koubo.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioRecord
import android.media.MediaPlayer
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.sylelio.koubo.demo.DemoScenes
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import com.sylelio.koubo.demo.READ_SCRIPT
import com.sylelio.koubo.demo.applyVoicePreset
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.ScenePreviewArt
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioNavy
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Segmented progress rail: step [current] of [steps]. */
@Composable
private fun WizRail(current: Int, steps: Int = 2) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One segment per step: segments before current are navy, the current one is teal, and
        // later ones use the border colour. For example, current=1 and steps=2 gives navy then
        // teal; a current of steps or more colours every segment navy.
        for (i in 0 until steps) {
            Box(
                Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(
                        when {
                            i < current -> studioNavy
                            i == current -> studioTeal
                            else -> studioBorder
                        },
                    ),
            )
        }
    }
    // The spacer is emitted after the Row into the caller's layout, so it separates the rail from
    // whatever the caller places next.
    Spacer(Modifier.height(16.dp))
}

/** Big selectable card. */
@Composable
internal fun ChoiceCard(
    title: String, subtitle: String, selected: Boolean,
    onClick: () -> Unit, modifier: Modifier = Modifier, brush: Brush? = null,
) {
    // Border width and colour both follow selected, giving 2dp teal when selected and 1dp border
    // colour otherwise. clip comes before clickable, so the tap ripple stays inside the rounded
    // shape.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) studioTeal else studioBorder, RoundedCornerShape(18.dp))
            .background(paper)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Illustration block: the given brush, or a plain soft teal fill
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                .background(brush ?: Brush.linearGradient(listOf(studioTealSoft, studioTealSoft))),
            contentAlignment = Alignment.Center,
        ) {
        }
        Spacer(Modifier.height(10.dp))
        Text(title, color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = studioMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/**
 * Plain accessors over the screens' state holders; reading or writing .value goes through the
 * Compose snapshot, so composables that read the same holder recompose on change.
 */
private fun readStep(state: MutableState<String>): String {
    return state.value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readSelectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

private fun readProgress(state: MutableFloatState): Float {
    return state.floatValue
}

internal fun readSelectedPath(state: MutableState<String>): String {
    return state.value
}

private fun readAgreed(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVariants(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onImagePicked(
    scope: CoroutineScope,
    store: DemoStore,
    context: Context,
    busy: MutableState<Boolean>,
    screen: MutableState<String>,
    message: MutableState<String>,
    progress: MutableFloatState,
    variantUrls: MutableState<List<String>>,
    stuck: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    uri: Uri?,
) {
    // GetContent hands back null when the user backs out of the picker, and then nothing is
    // launched and no state changes.
    uri ?: return
    // The work runs in the scope passed in, which is the portrait screen's composition scope, so
    // leaving that screen cancels it.
    scope.launch {
        runFacePickImage(
            store,
            context,
            uri,
            busy,
            screen,
            message,
            progress,
            variantUrls,
            stuck,
            selectedIds
        )
    }
}

private fun onPortraitTapped(
    scope: CoroutineScope,
    store: DemoStore,
    item: PortraitItem,
) {
    // ActivatePortraitAction is passed as the coroutine body itself (block =), so it must be a
    // suspend CoroutineScope receiver function; the wizard's own stage is not touched here.
    scope.launch(block = ActivatePortraitAction(store, item))
}

/**
 * selected is the tile's state when it was composed: a selected index is removed and an unselected
 * one added. For example, with {0, 2} selected, tapping 2 gives {0} and tapping 1 gives {0, 1, 2}.
 */
private fun toggleSelection(selected: Boolean, number: Int, state: MutableState<Set<Int>>) {
    setFaceWizardIds(
        state,
        if (selected) readSelectedIds(state) - number else readSelectedIds(state) + number
    )
}

private fun onActionClicked(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    screen: MutableState<String>,
    store: DemoStore,
    onDone: () -> Unit,
    selectedIds: MutableState<Set<Int>>,
    busy: MutableState<Boolean>,
    variantUrls: MutableState<List<String>>,
) {
    // Only the source and pick stages act; the button is disabled in gen, and any other stage
    // value falls through with no effect.
    when (readStep(screen)) {
        "source" -> launcher.launch("image/*")
        "pick" -> scope.launch {
            // onDone is passed on rather than called here, so moving to the next step is left to
            // saveSelectedVariants.
            saveSelectedVariants(store, onDone, selectedIds, busy, screen, variantUrls)
        }
    }
}

// Falls back to indexed variant paths when the session lists none.
internal fun extractVariantUrls(sess: JSONObject): List<String> {
    // Keys are tried in order, and the first key holding an array wins even if none of its entries
    // is usable; the nested result.variants is the last resort.
    val arr = sess.optJSONArray("variant_urls")
        ?: sess.optJSONArray("variants")
        ?: sess.optJSONArray("images")
        ?: sess.optJSONObject("result")?.optJSONArray("variants")
    val out = ArrayList<String>()
    if (arr != null) {
        for (i in 0 until arr.length()) {
            // Entries may be bare strings or objects. For an object, url is taken and path is used
            // when url is blank or absent; numbers, nulls and other types are skipped.
            val obj = arr.opt(i)
            when (obj) {
                is String -> if (obj.isNotBlank()) out += obj
                is JSONObject -> {
                    val u = obj.optString("url").ifBlank { obj.optString("path") }
                    if (u.isNotBlank()) out += u
                }
                else -> Unit
            }
        }
    }
    // The fallback applies only when no usable entry was found. For example, variant_count 3
    // yields the variants paths ending /0, /1 and /2, while a missing, zero or negative count
    // leaves the list empty.
    if (out.isEmpty()) {
        val cnt = sess.optInt("variant_count", 0)
        repeat(cnt) { i -> out += "/v1/koubo/profile/portrait/variants/$i" }
    }
    return out
}

internal fun copyUriToCache(context: Context, uri: Uri, name: String): File {
    // The copy goes to the app cache dir under the given name, so a second call with the same name
    // overwrites the earlier copy.
    val out = File(context.cacheDir, name)
    // openInputStream can return null for a uri it cannot open, and error() turns that into an
    // IllegalStateException for the caller.
    val input = context.contentResolver.openInputStream(uri)
        ?: error("无法读取文件")
    // use closes both streams whether the copy finishes or throws.
    input.use { s -> out.outputStream().use { s.copyTo(it) } }
    return out
}

/**
 * 初始化引导：先形象，后音色（WizRail 两步）。音色完成后先 finishOnboardingIfReady 再 onDone；
 * onClose 为 null（启动时的引导）就没有关闭按钮。
 */
@Composable
fun OnboardingScreen(store: DemoStore, onClose: (() -> Unit)?, onDone: () -> Unit) {
    // This scope belongs to OnboardingScreen, so the finishing coroutine keeps running after
    // VoiceWizardScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Held with remember only, so the step starts again at 0 whenever this composable is newly
    // created.
    var step by remember { mutableStateOf(0) }
    if (step == 0) {
        // The portrait step's onDone only advances to the voice step; the caller's onDone is
        // reserved for the end of the voice step.
        FaceWizardScreen(store, onClose, onDone = { step = 1 })
    } else {
        VoiceWizardScreen(
            store,
            onBack = { step = 0 },
            onDone = {
                scope.launch {
                    // The caller's onDone runs only if finishOnboardingIfReady returns without
                    // throwing. Otherwise the exception message, or a fixed fallback, is toasted,
                    // and the user stays on the voice step.
                    try {
                        store.finishOnboardingIfReady()
                        onDone()
                    } catch (e: Exception) {
                        store.showToast(e.message ?: "保存失败")
                    }
                }
            },
        )
    }
}

/** 形象：选照片 → 上传并生成候选 → 勾选存入形象库；形象库里已有的形象点一下即启用。 */
@Composable
private fun FaceWizardScreen(store: DemoStore, onClose: (() -> Unit)?, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy disables the main button; it is handed to the pick, save and reset work, which can set
    // it.
    val busy = remember { mutableStateOf(false) }
    val stage = remember { mutableStateOf("source") } // source / gen / pick
    // label holds the header subtitle shown while the stage is gen.
    val label = remember { mutableStateOf("") }
    val progress = remember { mutableFloatStateOf(0f) }
    val variantUrls = remember { mutableStateOf<List<String>>(emptyList()) }
    // When stuck is true during gen, a cancel button appears under the progress bar.
    val stuck = remember { mutableStateOf(false) }
    // Holds indices into variantUrls rather than URLs, so a selection refers to positions in the
    // current list.
    val selectedVariants = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // The launcher is registered during composition, as the Activity Result API requires, and its
    // callback gets the chosen uri or null.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        onImagePicked(scope, store, context, busy, stage, label, progress, variantUrls, stuck, selectedVariants, uri)
    }

    Column(Modifier.fillMaxSize().background(studioBg)) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onClose != null) IconButton(onClick = onClose) { Text("×", fontSize = 20.sp) }
            Text("初始化 · 形象", Modifier.weight(1f).padding(start = 12.dp), fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp)) {
            WizRail(0, 2)
            // Title and subtitle both follow the stage; during gen the subtitle is whatever label
            // currently holds.
            PageHeader(
                when (stage.value) { "gen" -> "生成形象"; "pick" -> "挑选形象"; else -> "上传照片" },
                when (stage.value) { "gen" -> label.value; "pick" -> "可多选，存入形象库"; else -> "选一张正脸清晰的照片" },
            )
            when (stage.value) {
                "gen" -> {
                    // progress is read inside a lambda, so only the indicator rereads
                    // progress.floatValue when it changes.
                    LinearProgressIndicator(progress = { progress.floatValue }, Modifier.fillMaxWidth(), color = studioTeal)
                    if (stuck.value) {
                        Spacer(Modifier.height(12.dp))
                        // PortraitSessionReset is the coroutine body and receives stuck, stage and
                        // busy.
                        GhostButton("取消本次生成", { scope.launch(block = PortraitSessionReset(stuck, stage, busy)) }, Modifier.fillMaxWidth())
                    }
                }
                "pick" -> variantUrls.value.withIndex().chunked(2).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Tiles come two per row. The index from withIndex survives the chunking,
                        // so five URLs give rows (0, 1), (2, 3) and (4), and each tile toggles its
                        // own index.
                        row.forEach { (i, url) ->
                            val selected = i in selectedVariants.value
                            AuthAsyncImage(
                                url,
                                "候选 ${i + 1}",
                                Modifier.weight(1f).aspectRatio(0.75f).clip(RoundedCornerShape(14.dp))
                                    .border(if (selected) 3.dp else 1.dp, if (selected) studioTeal else studioBorder, RoundedCornerShape(14.dp))
                                    .clickable { toggleSelection(selected, i, selectedVariants) },
                            )
                        }
                        // A lone last tile gets a weighted spacer beside it, so it keeps half
                        // width instead of stretching across the row.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
                else -> if (store.portraits.isNotEmpty()) {
                    // The portrait library appears only in the source stage and only when
                    // store.portraits is not empty.
                    Text("形象库", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = studioInk)
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        store.portraits.forEach { item ->
                            val active = item.id == store.activePortraitId
                            // A portrait counts as active when its id equals
                            // store.activePortraitId; the thicker teal border follows that id as
                            // it changes.
                            AuthAsyncImage(
                                item.url,
                                item.name,
                                Modifier.size(72.dp, 96.dp).clip(RoundedCornerShape(12.dp))
                                    .border(if (active) 3.dp else 1.dp, if (active) studioTeal else studioBorder, RoundedCornerShape(12.dp))
                                    .clickable { onPortraitTapped(scope, store, item) },
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // Skips uploading altogether and calls onDone at once, keeping whichever
                    // portrait is active.
                    GhostButton("用当前形象 · 下一步", onDone, Modifier.fillMaxWidth())
                }
            }
            Spacer(Modifier.height(24.dp))
            // The label follows the stage. The button is disabled while busy and throughout gen,
            // so onActionClicked is reached from here only in source or pick.
            TealButton(
                when (stage.value) { "gen" -> "生成中…"; "pick" -> "存入形象库"; else -> "选择照片" },
                { onActionClicked(launcher, scope, stage, store, onDone, selectedVariants, busy, variantUrls) },
                Modifier.fillMaxWidth(),
                enabled = !busy.value && stage.value != "gen",
            )
        }
    }
}

/**
 * Voice step with three modes. Source chooses recording, a file upload or an online preset voice;
 * read records from the microphone; upload picks an audio file. Every path that succeeds toasts
 * and then calls onDone.
 */
@Composable
fun VoiceWizardScreen(
    store: DemoStore,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf("source") } // source / read / upload
    // Holds record, upload, male or female, or stays blank until a tap. The cards and the voice
    // chips write this same variable, so choosing one deselects the others.
    var selectedVoice by remember { mutableStateOf("") }
    // Starts from the store's saved reference text, or READ_SCRIPT when that is blank; the text
    // field edits it in read and upload modes.
    var refText by remember {
        mutableStateOf(
            store.refText.ifBlank {
                READ_SCRIPT
            },
        )
    }
    var recording by remember { mutableStateOf(false) }
    var processing by remember { mutableStateOf(false) }
    // The recorder, the recording file and the preview player live in state holders, so button
    // callbacks, the IO coroutine and the dispose hook all reach the current instance.
    val recorderRef = remember { mutableStateOf<AudioRecord?>(null) }
    val fileRef = remember { mutableStateOf<File?>(null) }
    val playerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    // On leaving composition, the recorder is stopped and released and the player released, so
    // neither the microphone nor playback is left running.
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
            // processing disables the main button until the upload coroutine's finally clears it,
            // whatever the outcome.
            processing = true
            scope.launch {
                try {
                    // The file is uploaded as the reference audio, with the script as its text.
                    // onDone runs only when the upload succeeds; on an exception the user stays
                    // here with a toast.
                    store.uploadVoiceUri(uri, refText)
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
    // Only a refusal is handled. A grant starts nothing, so the user taps the button again to
    // begin recording.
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
            // The voice step is the second segment of the two-step rail.
            WizRail(1, 2)
            PageHeader(
                title = when (mode) {
                    "read" -> "朗读话术"
                    "upload" -> "上传语音"
                    else -> "克隆音色"
                },
                subtitle = when (mode) {
                    "read" -> "保持平稳，吐字清晰"
                    "upload" -> "选用现成 wav / mp3 / m4a"
                    else -> "录音或上传；完成后即可出片（场景在出片第 3 步选择）"
                },
            )
            if (mode == "source") {
                // 卡片：录音 / 上传
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Tapping a card only sets selectedVoice; the main button then switches the
                    // mode.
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
                        // Each pair is the voice id kept in selectedVoice and its chip label; the
                        // id, not the label, is what previewVoice and applyVoicePreset receive.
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
                                // Passing playerRef lets the dispose hook above release whatever
                                // MediaPlayer ends up stored in it.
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
                // Shown in read and upload modes; the edited text goes along as the reference text
                // of the upload.
                OutlinedTextField(
                    refText,
                    { refText = it },
                    Modifier.fillMaxWidth(),
                    label = { Text("朗读话术") },
                    minLines = 3,
                )
                Spacer(Modifier.height(10.dp))
                // The hint appears only in read mode and switches text once recording is on.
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
                    // Labels are chosen in priority order: processing wins over recording, which
                    // wins over mode, and selectedVoice matters only in source mode.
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
                    // Actions follow the label order. There is no processing branch because the
                    // button is disabled while processing.
                    when {
                        // Clearing recording first flips the label at once. The recorder is
                        // stopped here, but it is released only in the finally after the upload.
                        recording -> {
                            recording = false
                            recorderRef.value?.stop()
                            processing = true
                            // A null token ends the stop path with a toast before any upload is
                            // attempted.
                            if (store.token == null) {
                                processing = false
                                store.showToast("登录已过期，请重新登录")
                            } else {
                                // The upload runs on the IO dispatcher in the screen's scope.
                                scope.launch(Dispatchers.IO) {
                                    try {
                                        // Waits for the mic writer job, when there is one, so the
                                        // writing has finished before the file is read.
                                        store.micWriter?.join()
                                        // A missing file throws through error(), which the catch
                                        // below turns into the failure toast.
                                        val f = fileRef.value ?: error("无录音")
                                        // A blank script falls back to "你好", so the upload
                                        // always gets some reference text.
                                        store.uploadVoiceFile(f, refText.ifBlank { "你好" })
                                        // UI state changes and navigation go through
                                        // withContext(Dispatchers.Main) rather than running directly
                                        // on the IO dispatcher this job was launched on.
                                        withContext(Dispatchers.Main) {
                                            store.showToast("克隆成功 · 开始出片")
                                            onDone()
                                        }
                                    } catch (e: Exception) {
                                        // On failure the mode switches to upload, so the user can
                                        // pick a ready-made file instead.
                                        withContext(Dispatchers.Main) {
                                            store.showToast("录音+克隆未成功：${e.message}（可改用朗读话术→上传）")
                                            mode = "upload"
                                        }
                                    } finally {
                                        // Cleanup runs after either outcome: the recording file is
                                        // deleted and the recorder released, so each recording is
                                        // uploaded at most once.
                                        fileRef.value?.delete(); fileRef.value = null
                                        recorderRef.value?.release(); recorderRef.value = null
                                        processing = false
                                    }
                                }
                            }
                        }
                        mode == "read" -> {
                            // Without RECORD_AUDIO, only the permission request is launched, and
                            // recording does not start.
                            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                                PackageManager.PERMISSION_GRANTED
                            ) {
                                micPerm.launch(Manifest.permission.RECORD_AUDIO)
                            } else {
                                // recording is set before startMicRecording returns, so the button
                                // already offers to stop; the result then corrects it.
                                mode = "read"
                                recording = true
                                processing = false
                                scope.launch {
                                    // startMicRecording yields a recorder and file pair; recording
                                    // stays on only when both are non-null.
                                    val (rec, f) = store.startMicRecording(scope, 35000)
                                    recorderRef.value = rec
                                    fileRef.value = f
                                    recording = rec != null && f != null
                                    // A null recorder sends the user to upload mode; a recorder
                                    // with a null file only clears recording.
                                    if (rec == null) {
                                        store.showToast("录音权限不足或麦克风被占用")
                                        mode = "upload"
                                    }
                                }
                            }
                        }
                        // The picker asks for any audio type; its callback above does the upload.
                        mode == "upload" -> picker.launch("audio/*")
                        // From source, the record and upload choices only switch the mode, and the
                        // next tap then records or opens the picker.
                        mode == "source" && selectedVoice == "record" -> {
                            mode = "read"
                        }
                        mode == "source" && selectedVoice == "upload" -> {
                            mode = "upload"
                        }
                        // Reached only from source mode with an online voice ("male" or "female")
                        // selected. The voice id is applied as the preset voice, with the script as
                        // its reference text.
                        selectedVoice.isNotBlank() -> {
                            processing = true
                            scope.launch {
                                try {
                                    // applyVoicePreset is imported from the demo package; on an
                                    // exception its message, or a fixed fallback, is toasted and
                                    // onDone is skipped.
                                    store.applyVoicePreset(selectedVoice, refText)
                                    store.showToast("音色已选 · 下一步选择场景并出片")
                                    onDone()
                                } catch (e: Exception) {
                                    store.showToast(e.message ?: "失败")
                                } finally {
                                    processing = false
                                }
                            }
                        }
                        else -> {
                            // 待用户选方式
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                enabled = !processing && (recording || mode == "read" || mode == "upload" || selectedVoice.isNotBlank()),
            )
            // Back resets the mode to source and clears recording; it also stops and releases any
            // live recorder.
            if (mode != "source") {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = {
                    mode = "source"; recording = false
                    recorderRef.value?.run { stop(); release() }; recorderRef.value = null
                }) { Text("返回") }
            }
        }
    }
}

/**
 * Scene picker for production: choose a scene from DemoScenes, edit the one-off camera prompt and
 * confirm. The studio scene takes its own confirmation path.
 */
@Composable
fun SceneWizardScreen(store: DemoStore, onBack: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The initial scene is the draft's sceneId, else the store's sceneId, else studio; for
    // example, both blank gives studio.
    var selectedSceneId by remember {
        mutableStateOf(store.produceDraft.sceneId.ifBlank { store.sceneId.ifBlank { "studio" } })
    }
    // The prompt starts from the draft. Failing that, it takes the selected scene's default
    // prompt, and store.cameraPrompt when no scene in DemoScenes matches.
    var cameraPrompt by remember {
        mutableStateOf(
            store.produceDraft.cameraPrompt.ifBlank {
                DemoScenes.all.firstOrNull { it.id == selectedSceneId }?.prompt ?: store.cameraPrompt
            },
        )
    }
    var submitting by remember { mutableStateOf(false) }

    // Picking another scene loads that scene's default prompt.
    LaunchedEffect(selectedSceneId) {
        // This also runs on first composition, so a prompt taken from the draft is replaced by the
        // scene's default whenever the scene id is in DemoScenes.
        DemoScenes.all.firstOrNull { it.id == selectedSceneId }?.let { cameraPrompt = it.prompt }
    }

    fun submit() {
        // Guards against a second submit while one is running and against a blank scene id.
        if (submitting || selectedSceneId.isBlank()) return
        submitting = true
        // prompt is blanked for studio, but only the non-studio branch sends it.
        val sendStudio = selectedSceneId == "studio"
        val prompt = if (sendStudio) "" else cameraPrompt
        scope.launch {
            val accepted = if (sendStudio) {
                // A thrown error is reported as a toast and counts as not accepted; it does
                // not escape the coroutine.
                runCatching { store.advanceRecordingToProductionPlanning() }
                    .onFailure { store.showToast("分配镜台确认失败：${it.message}") }
                    .isSuccess
            } else {
                // The value returned here decides navigation; onConfirmed only updates status and
                // chip or shows a toast.
                store.confirmProduction(
                    sceneId = selectedSceneId,
                    cameraPrompt = prompt,
                    onConfirmed = { ok ->
                        if (ok) {
                            store.status = "已接单"
                            store.chip = "下单中"
                        } else {
                            store.showToast("分配镜台确认失败")
                        }
                    },
                )
            }
            // submitting is cleared before navigating, whatever the result; onDone runs only when
            // accepted is true.
            submitting = false
            if (accepted) onDone()
        }
    }

    Column(Modifier.fillMaxSize().background(studioBg)) {
        Row(
            Modifier.fillMaxWidth().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("‹", fontSize = 24.sp) }
            Text("出片 · 场景", fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp)) {
            PageHeader("选择场景")
            // Scenes come two per row, and a lone last tile keeps half width through the spacer
            // below.
            DemoScenes.all.chunked(2).forEach { rowScenes ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowScenes.forEach { s ->
                        val selected = selectedSceneId == s.id
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(18.dp))
                                .border(
                                    width = if (selected) 2.dp else 1.dp,
                                    color = if (selected) studioTeal else studioBorder,
                                    shape = RoundedCornerShape(18.dp),
                                )
                                .background(paper)
                                .clickable {
                                    // Changing selectedSceneId restarts the LaunchedEffect above,
                                    // which overwrites any prompt the user has typed with that
                                    // scene's default.
                                    selectedSceneId = s.id
                                },
                        ) {
                            ScenePreviewArt(s.id)
                            Column(Modifier.padding(12.dp)) {
                                Text(s.label, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                Text(s.sub, color = studioMuted, fontSize = 11.sp)
                            }
                        }
                    }
                    if (rowScenes.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
            }
            OutlinedTextField(
                value = cameraPrompt,
                onValueChange = { cameraPrompt = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("单次导演描述") },
                minLines = 2,
            )
            Spacer(Modifier.height(12.dp))
            // ::submit refers to the local function, and enabled mirrors the guard at the top of
            // submit.
            TealButton(
                text = if (submitting) "提交中…" else "确认场景",
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && selectedSceneId.isNotBlank(),
            )
        }
    }
}
