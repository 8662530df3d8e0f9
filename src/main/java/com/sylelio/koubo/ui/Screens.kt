/*
 * Three Compose screens share one DemoStore: a home dashboard of recent jobs, a script editor with
 * a revision rail and an assistant sheet, and a profile form. Each screen keeps edits in
 * remembered local state and writes them back only through store calls such as saveScript,
 * updateBody, pushScriptRev and saveProfile. Navigation is left to the lambdas each screen
 * receives. Store calls that fetch or generate content run inside coroutines and are wrapped in
 * runCatching, so an exception is swallowed and the screen keeps rendering with whatever state it
 * already had.
 */
package com.sylelio.koubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.AccentCard
import com.sylelio.koubo.ui.components.BrandTopBar
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.StatusChip
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioNavy
import com.sylelio.koubo.ui.theme.studioTealSoft
import kotlinx.coroutines.launch

/**
 * Each pair is a chip label and the prompt sent to store.assist together with the current body
 * when that chip is tapped in the assistant sheet.
 */
private val assistChips = listOf(
    "起草成稿" to "按我上面说的要点，写成约 45 秒口语口播稿",
    "扩写" to "把正文扩写到约 45 秒口播量，保持口语自然",
    "精简" to "精简正文到约 20 秒，只保留核心信息",
    "更口语" to "把正文改得更口语、更适合对着镜头说",
    "情绪随机" to "请随机选一种情绪基调（温暖治愈 / 激昂振奋 / 冷静理性 / 俏皮轻松 / 庄重感恩 之一），据此写一篇约 40 秒竖屏口播稿，口语自然，有开场、一个小故事或金句、简短收尾。直接给出成稿，不要解释选题过程。",
)

/**
 * Shows the branded header, the entry buttons and up to eight recent jobs; opening a job or
 * starting a new one both go through onGenerate, with the job id or null.
 */
@Composable
fun HomeScreen(store: DemoStore, onScript: () -> Unit, onSetup: () -> Unit, onGenerate: (String?) -> Unit) {
    val scope = rememberCoroutineScope()
    // Drives the pull-to-refresh indicator; it is reset after refreshJobs whether or not that call
    // throws, because runCatching absorbs the failure.
    var refreshing by remember { mutableStateOf(false) }
    // Only changes the label of the profile button below; it does not block navigation to setup.
    val ready = store.ready()
    // Trimmed so a name made only of spaces falls back to the default header text.
    val name = store.displayName.trim()
    // Keyed on Unit, so jobs are fetched once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching { store.refreshJobs() }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFE8F1F6), studioBg, studioBg)))
    ) {
        BrandTopBar()
        KouboPullRefreshBox(
            refreshing,
            {
                // The refresh lambda sets the flag, awaits refreshJobs in order, then clears it,
                // so the indicator stays visible for the whole fetch.
                scope.launch {
                    refreshing = true
                    runCatching { store.refreshJobs() }
                    refreshing = false
                }
            },
            Modifier.weight(1f).fillMaxWidth(),
        ) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 18.dp, vertical = 4.dp)
            ) {
                PageHeader(if (name.isEmpty()) "开始今日口播" else name, "写提纲，一键出竖屏口播")
                AccentCard(true) {
                    TealButton("开始写稿", onScript, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    GhostButton(if (ready) "素材资料" else "先完善素材资料", onSetup, Modifier.fillMaxWidth())
                }
                Spacer(Modifier.height(14.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .shadow(2.dp, RoundedCornerShape(18.dp))
                        .clip(RoundedCornerShape(18.dp))
                        .background(paper)
                        .padding(18.dp)
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text("最近任务", fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.2).sp)
                        // Passing null asks the caller for a fresh generation rather than
                        // reopening an existing job.
                        TextButton(onClick = { onGenerate(null) }) { Text("新建") }
                    }
                    if (store.jobs.isEmpty()) {
                        Text(
                            "暂无任务\n写好文稿后会出现在这里",
                            modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
                            color = studioMuted,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 20.sp,
                        )
                    } else {
                        // Only the first eight jobs are listed; with ten jobs, eight rows and
                        // seven dividers are drawn.
                        store.jobs.take(8).forEachIndexed { i, job ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { onGenerate(job.id) }
                                    .padding(vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // A placeholder thumbnail whose gradient switches only when status
                                // equals the exact string "failed"; every other status uses the
                                // default gradient.
                                Box(
                                    Modifier
                                        .width(40.dp)
                                        .height(52.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(
                                            Brush.linearGradient(
                                                if (job.status == "failed") listOf(Color(0xFFFDE2E2), Color(0xFF8B3A3A))
                                                else listOf(Color(0xFFCFE8F8), studioNavy)
                                            )
                                        )
                                )
                                Spacer(Modifier.width(12.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(job.title, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, letterSpacing = (-0.2).sp)
                                    Spacer(Modifier.height(3.dp))
                                    Text(job.at, fontSize = 11.sp, color = studioMuted)
                                }
                                StatusChip(job.status)
                            }
                            // Compares against the last index of the same eight-item slice, so
                            // dividers appear only between rows and never after the last one.
                            if (i != store.jobs.take(8).lastIndex) {
                                HorizontalDivider(color = studioBorder.copy(alpha = 0.7f))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * Edits the script body locally, lets the user browse and adopt stored revisions, and opens a
 * bottom sheet that asks store.assist for drafts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScriptScreen(store: DemoStore, onGenerate: (String) -> Unit) {
    // The local body is the value the text field shows; the store only sees it when it is saved,
    // adopted or passed to updateBody.
    var body by remember { mutableStateOf(store.body) }
    var sheetOpen by remember { mutableStateOf(false) }
    var revOpen by remember { mutableStateOf(false) }
    var ask by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    // Shared by the chips and the free-form field, so only one assist request is started from the
    // UI at a time.
    var busy by remember { mutableStateOf(false) }
    // Counts characters with all whitespace removed, so "ab c\n" counts as 3.
    val chars = body.replace(Regex("\\s"), "").length
    val scope = rememberCoroutineScope()
    // Runs once; body is copied from the store even if the load throws, so it then shows whatever
    // store.body already held.
    LaunchedEffect(Unit) {
        runCatching { store.loadScriptFromServer() }
        body = store.body
    }
    // Re-runs whenever store.body changes, but copies it only while a revision is being browsed,
    // so store updates never overwrite text the user is typing.
    LaunchedEffect(store.body) {
        if (store.browsingRevId != null) body = store.body
    }
    Column(Modifier.fillMaxSize().background(studioBg)) {
        BrandTopBar(trailing = {
            Row {
                TextButton(onClick = { revOpen = !revOpen }) { Icon(Icons.Filled.History, null) }
                TextButton(onClick = { sheetOpen = true }) { Icon(Icons.Filled.AutoAwesome, null) }
            }
        })
        Row(Modifier.weight(1f).fillMaxWidth()) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(18.dp)
            ) {
                PageHeader("口播正文")
                AccentCard {
                    OutlinedTextField(
                        value = body,
                        onValueChange = { body = it; store.browseRev(null) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("写下你的口播正文…") },
                        minLines = 12,
                    )
                    Spacer(Modifier.height(8.dp))
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                        Text("$chars 字", fontSize = 12.sp, color = studioMuted)
                        // The estimate is computed from the unsaved local text, so it updates
                        // while typing.
                        Text("约 ${store.estSeconds(body)} 秒", fontSize = 12.sp, color = studioMuted)
                    }
                    Spacer(Modifier.height(12.dp))
                    GhostButton("保存", { store.saveScript(body, true) }, Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    TealButton(
                        "下一步：选场景",
                        {
                            // A blank body stops here with a toast, before anything is saved or
                            // the screen navigates.
                            if (body.isBlank()) { store.showToast("请先完成正文（可点协作起草）"); return@TealButton }
                            // The body is pushed into the store and saved before navigation, so
                            // the next screen reads the current text; the empty string is the
                            // argument handed to onGenerate.
                            store.updateBody(body); store.saveScript(body, true); onGenerate("")
                        },
                        Modifier.fillMaxWidth(),
                    )
                }
            }
            // The revision rail takes a fixed 132 dp and the editor column keeps the remaining
            // width.
            if (revOpen) {
                Column(
                    Modifier
                        .width(132.dp)
                        .fillMaxSize()
                        .background(paper)
                        .border(1.dp, studioBorder)
                        .verticalScroll(rememberScrollState())
                        .padding(8.dp)
                ) {
                    Text("版本轨", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    if (store.scriptRevs.isEmpty()) Text("暂无快照", fontSize = 11.sp, color = studioMuted)
                    store.scriptRevs.forEach { rev ->
                        val sel = store.browsingRevId == rev.id
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (sel) studioTealSoft else androidx.compose.ui.graphics.Color.Transparent)
                                .clickable { store.browseRev(rev.id); body = rev.body }
                                .padding(8.dp)
                        ) {
                            Text("v${rev.id}", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
                            Text(rev.label, fontSize = 10.sp, color = studioMuted)
                            // After adoptRev the local body is re-read from the store, so the
                            // editor shows whatever text the store ended up with.
                            if (sel) TextButton(onClick = { store.adoptRev(rev.id); body = store.body }) { Text("设为正文") }
                        }
                    }
                }
            }
        }
    }
    // The sheet is fully expanded at once because partial expansion is skipped.
    if (sheetOpen) {
        ModalBottomSheet(
            onDismissRequest = { sheetOpen = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("协作区 · 青语", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                Text("快捷指令 + 自由改稿", fontSize = 12.sp, color = studioMuted)
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    assistChips.forEach { (label, prompt) ->
                        Text(
                            label,
                            modifier = Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(shellStone)
                                .clickable {
                                    // Taps are ignored while a request is in flight.
                                    if (busy) return@clickable
                                    scope.launch {
                                        busy = true
                                        // If assist throws, the previous draft stays on screen;
                                        // busy is cleared either way.
                                        runCatching { draft = store.assist(body, prompt) }
                                        busy = false
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            fontSize = 12.sp,
                            color = studioInk,
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Draft actions appear only once a non-blank draft exists.
                if (draft.isNotBlank()) {
                    Text(draft, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(shellStone).padding(12.dp), fontSize = 13.sp, color = studioInk)
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        GhostButton("关闭", { sheetOpen = false }, Modifier.weight(1f))
                        TealButton(
                            "采纳写入正文",
                            {
                                // Adopting trims the draft, updates the store body and records a
                                // labelled revision, but does not call saveScript.
                                body = draft.trim()
                                store.updateBody(body)
                                store.pushScriptRev(body, "协助采纳")
                                sheetOpen = false
                                store.showToast("已写入正文")
                            },
                            Modifier.weight(1f),
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The field is disabled while busy, and its placeholder switches to a progress
                // message.
                OutlinedTextField(
                    value = ask,
                    onValueChange = { ask = it },
                    placeholder = { Text(if (busy) "青语处理中…" else "让青语帮你…") },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                    trailingIcon = {
                        IconButton(
                            enabled = !busy && ask.isNotBlank(),
                            onClick = {
                                val q = ask.trim()
                                scope.launch {
                                    busy = true
                                    // The question text is kept after sending, so the same request
                                    // can be sent again.
                                    runCatching { draft = store.assist(body, q) }
                                    busy = false
                                }
                            },
                        ) {
                            // The spinner replaces the send icon for the whole duration of the
                            // request.
                            if (busy) CircularProgressIndicator() else Icon(Icons.Filled.AutoAwesome, null)
                        }
                    },
                )
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

/**
 * A profile form whose three fields stay local until Save; Cancel and the back arrow discard the
 * edits by calling onBack.
 */
@Composable
fun SetupScreen(store: DemoStore, onBack: () -> Unit) {
    // Each field is seeded once from the store, so later store changes do not reach an open form.
    var name by remember { mutableStateOf(store.displayName) }
    var ref by remember { mutableStateOf(store.refText) }
    var camera by remember { mutableStateOf(store.cameraPrompt) }
    Column(Modifier.fillMaxSize().background(studioBg)) {
        Row(Modifier.fillMaxWidth().background(paper).padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text("素材资料", fontWeight = FontWeight.Bold, fontSize = 16.sp)
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)
        ) {
            AccentCard {
                OutlinedTextField(name, { name = it }, label = { Text("称呼") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(ref, { ref = it }, label = { Text("参考人物描述") }, modifier = Modifier.fillMaxWidth(), minLines = 3)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(camera, { camera = it }, label = { Text("机位与构图") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    GhostButton("取消", onBack, Modifier.weight(1f))
                    TealButton("保存", {
                        // Only the display name is required; the reference description and camera
                        // text may be left blank.
                        if (name.isBlank()) { store.showToast("请填写称呼"); return@TealButton }
                        // The profile is saved before onBack, so the previous screen sees the
                        // updated values when it recomposes.
                        store.saveProfile(name, ref, camera); onBack()
                    }, Modifier.weight(1f))
                }
            }
        }
    }
}
