/*
 * Renders the job list screen: a header with a create button, then one of four states (a loading
 * skeleton, an error panel with retry, an empty-state prompt, or a two-column grid of job cards
 * with pull-to-refresh). Jobs come from the shared DemoStore, and the screen keeps its loading,
 * error, refreshing and pending-delete flags in remembered state. The MutableState holders
 * themselves, not just their values, are passed to helper functions and card actions so those can
 * write them. While pendingDelete holds a job and its index, an undo bar overlays the bottom of
 * the list, and a keyed effect commits the delete after 5 seconds unless it was undone first.
 * JobGridCard draws one job, choosing a video or a status placeholder from the job's status
 * string.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.BrandTopBar
import com.sylelio.koubo.ui.components.KouboInlineVideo
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.components.JobsListSkeleton
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun JobsScreen(
    store: DemoStore,
    onOpenJob: (String) -> Unit,
    onCreate: () -> Unit = {},
    onTopBarAction: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the deleted job together with its list index, so undo can put it back at the same
    // position through restoreJobLocal.
    val pendingDeleteState = remember { mutableStateOf<Pair<DemoJob, Int>?>(null) }
    var pendingDelete by pendingDeleteState
    // Starts true only when the store holds no jobs, so a revisit with cached jobs shows them at
    // once instead of the skeleton.
    val loadingState = remember { mutableStateOf(store.jobs.isEmpty()) }
    val loading by loadingState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    val loadError by loadErrorState
    val refreshingState = remember { mutableStateOf(false) }
    val refreshing by refreshingState

    // Keyed on Unit, so it runs once each time the screen enters composition; the state holders
    // are passed so loadJobs can update loading and error.
    LaunchedEffect(Unit) {
        loadJobs(loadingState, loadErrorState, store)
    }

    // Deletion is committed remotely only if it was not undone within 5 seconds.
    LaunchedEffect(pendingDelete?.first?.id) {
        // The effect is keyed on the pending job's id: setting a different job cancels this
        // coroutine during its delay and starts a fresh 5-second wait, and clearing it to null
        // cancels without committing. The snapshot fixes the job and index that were captured when
        // the wait began.
        val snap = pendingDelete ?: return@LaunchedEffect
        delay(5000)
        // Second guard after the wait: if the pending entry was cleared by undo or replaced by
        // another job, nothing is committed.
        if (pendingDelete?.first?.id != snap.first.id) return@LaunchedEffect
        // If the remote delete fails, the job goes back to its recorded index and the error
        // message is shown, or a fixed text if the message is null. A cancelled call is no failure.
        finishPendingDelete(store, snap)
        // Clearing the state removes the undo bar.
        pendingDelete = null
    }

    // DisposableEffect needs its block to return a DisposableEffectResult, so the value from
    // JobsVideoDispose is what runs when this screen leaves composition.
    DisposableEffect(Unit) {
        JobsVideoDispose()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(studioBg)
    ) {
        BrandTopBar(onTopBarAction)
        // Weighted so the list area fills the space under the top bar; the Box lets the undo bar
        // be layered over the list.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            Column(Modifier.fillMaxSize()) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    Text(
                        "任务",
                        color = studioInk,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = (-0.3).sp,
                    )
                    TextButton(onClick = onCreate) { Text("+ 新建", color = studioTeal, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
                }

                when {
                    // Branch order matters: loading wins first, and an error replaces the content
                    // only when there are no jobs to show, so a failed reload keeps an
                    // already-filled grid visible.
                    loading -> {
                        JobsListSkeleton(Modifier.fillMaxSize())
                    }
                    loadError != null && store.jobs.isEmpty() -> {
                        Column(
                            Modifier.fillMaxSize().padding(24.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            Text("加载失败", color = studioInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Spacer(Modifier.height(6.dp))
                            // A delegated property cannot be smart-cast, so the null fallback is
                            // needed even inside this branch.
                            Text(loadError ?: "", color = studioMuted, fontSize = 13.sp, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(14.dp))
                            TealButton(
                                "重试",
                                onClick = {
                                    scope.launch { loadJobs(loadingState, loadErrorState, store) }
                                },
                                modifier = Modifier.fillMaxWidth(0.5f),
                            )
                        }
                    }
                    // Reached only when loading is over and there is no error, so this prompt
                    // means an empty job list rather than a failed load.
                    store.jobs.isEmpty() -> {
                        Column(
                            Modifier.fillMaxWidth().padding(18.dp).clip(RoundedCornerShape(16.dp))
                                .background(paper).border(1.dp, studioBorder, RoundedCornerShape(16.dp)).padding(28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("你的第一支数字人口播", color = studioInk, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            Text("从这里开始：选形象 · 定场景 · 写文案 · 一键出片", color = studioMuted, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 19.sp)
                            Spacer(Modifier.height(16.dp))
                            TealButton("开始制作", onClick = onCreate, modifier = Modifier.fillMaxWidth())
                        }
                    }
                    else -> {
                    // The refreshing holder goes to pullToRefresh, which can therefore drive the
                    // indicator shown here.
                    KouboPullRefreshBox(
                        refreshing = refreshing,
                        onRefresh = {
                            // On failure the current list stays as is and a toast tells why.
                            scope.launch { pullToRefresh(refreshingState, store) }
                        },
                        modifier = Modifier.fillMaxSize(),
                    ) {
                        LazyVerticalGrid(
                            columns = GridCells.Fixed(2),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            modifier = Modifier.fillMaxSize(),
                    ) {
                        // At most the first 48 jobs are shown. Keying by id keeps each card's
                        // state, such as its video, attached to the same job when the list shifts
                        // after a delete or restore, and Compose requires these ids to be unique.
                        items(
                            store.jobs.take(48),
                            key = { it.id },
                        ) { job ->
                            JobGridCard(
                                store, job,
                                onOpen = OpenJobAction(onOpenJob, job),
                                onDelete = DeleteJobAction(job, store, scope, pendingDeleteState),
                                onDownload = DownloadJobAction(scope, store, context, job),
                            )
                        }
                    }
                    }
                    }
                }
            }
            // Drawn after the list inside the same Box and aligned to the bottom, so the bar
            // floats over the grid rather than pushing it up.
            pendingDelete?.let { (job, index) ->
                Row(
                    Modifier.align(Alignment.BottomCenter).padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                        .background(studioInk).padding(horizontal = 14.dp, vertical = 12.dp),
                    Arrangement.SpaceBetween,
                    Alignment.CenterVertically,
                ) {
                    Text("已删除任务", color = Color.White, fontSize = 13.sp)
                    // Undo puts the job back at its recorded index and clears pendingDelete, which
                    // cancels the waiting effect before it can commit the remote delete.
                    TextButton(onClick = {
                        store.restoreJobLocal(job, index)
                        pendingDelete = null
                        store.showToast("已撤销删除")
                    }) { Text("撤销", color = studioTeal, fontWeight = FontWeight.Bold) }
                }
            }
        }
    }
}

/**
 * Builds one grid card. The done and failed flags come from exact status string matches, and they
 * drive the video choice, the colors, the badge text and the primary button.
 */
@Composable
private fun JobGridCard(
    store: DemoStore,
    job: DemoJob,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onDownload: () -> Unit,
) {
    val done = job.status == "succeeded"
    val failed = job.status == "failed"
    // Collapses any whitespace run into one space, so "Hi\n\n  there " becomes "Hi there". A body
    // that is blank after this falls back to the phase label.
    val oneLine = job.scriptBody.replace(Regex("\\s+"), " ").trim()
        .ifBlank { store.phaseLabel(job.phase, job.status) }
    // For example, a 40-character line becomes its first 36 characters plus "…" (37 in all), and
    // the Text below also clamps it to two lines.
    val prompt = if (oneLine.length > 36) oneLine.take(36) + "…" else oneLine
    // A result URL is only built for succeeded jobs; otherwise it stays empty and the placeholder
    // branch is used.
    val resultUrl = if (done) KouboApi.resultURL(job.id) else ""
    val shape = RoundedCornerShape(14.dp)
    val stateColor = when {
        done -> studioTeal
        failed -> Color(0xFFEF4444)
        else -> Color(0xFF3B82F6)
    }
    // Any status other than succeeded, failed or queued, including unknown ones, gets the
    // in-progress label and the default color.
    val stateText = when {
        done -> "完成"
        failed -> "失败"
        job.status == "queued" -> "排队"
        else -> "制作中"
    }

    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(paper)
            .border(1.dp, studioBorder.copy(alpha = 0.85f), shape)
            .clickable(onClick = onOpen),
    ) {
        // 竖屏视频区（固定比例）
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 14f)
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp)),
        ) {
            // Both checks must pass: the job must be done and the URL must be non-blank before the
            // inline video is shown.
            if (done && resultUrl.isNotBlank()) {
                // Errors or messages from the player are forwarded to the store's toast.
                KouboInlineVideo(resultUrl, Modifier.fillMaxSize(), job.id, false) { store.showToast(it) }
            } else {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(
                            Brush.linearGradient(
                                if (failed) listOf(Color(0xFFFEE2E2), Color(0xFFF8FAFC))
                                else listOf(Color(0xFFE8F1F6), Color(0xFFF8FAFC)),
                            ),
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(stateColor))
                        Spacer(Modifier.height(8.dp))
                        Text(
                            store.phaseLabel(job.phase, job.status),
                            Modifier.padding(horizontal = 8.dp),
                            color = studioInk,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Progress is hidden for failed jobs, where a percentage would not mean
                        // anything.
                        if (!failed) Text("${job.progress}%", color = studioMuted, fontSize = 11.sp)
                    }
                }
            }
            // Declared last in the Box, so the badge draws on top of the video or placeholder, in
            // the top-right corner.
            Text(
                stateText,
                Modifier.align(Alignment.TopEnd).padding(8.dp).clip(RoundedCornerShape(999.dp)).background(stateColor).padding(horizontal = 7.dp, vertical = 3.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(
                prompt,
                color = studioInk,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For finished jobs this button downloads the result; otherwise it does the same
                // as tapping the card and opens the job.
                TextButton(
                    onClick = {
                        if (done) onDownload() else onOpen()
                    },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text(
                        if (done) "下载" else "查看",
                        color = studioTeal,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // Only forwards to the delete action passed in by JobsScreen, which received the
                // pending-delete state and so can drive the undo flow.
                TextButton(
                    onClick = onDelete,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    Text("删除", color = studioMuted, fontSize = 12.sp)
                }
            }
        }
    }
}
