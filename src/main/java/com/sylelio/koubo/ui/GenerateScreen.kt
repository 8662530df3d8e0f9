package com.sylelio.koubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.retrySliceAndPoll
import com.sylelio.koubo.ui.components.AbstractPhoneFrame
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.StatusChip
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.components.previewWidthFor
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val activeStatuses = setOf("queued", "pending", "running")

/** 跟进一条任务：轮询进度，成片后行内播放，可取消、下载、重试失败镜头。 */
@Composable
fun GenerateScreen(
    store: DemoStore,
    jobId: String?,
    onClose: () -> Unit,
    onToJobsTab: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // 没有 id 或还是占位 id（job-pending）时跟随 store.activeJob；见到真实 id 后记住它（任务结束或取消后 activeJob 会清空）。
    val seenId = remember { mutableStateOf<String?>(null) }
    val id = jobId?.takeIf { it != "job-pending" } ?: seenId.value
        ?: store.activeJob?.id?.takeIf { it != "job-pending" }?.also { seenId.value = it } ?: jobId.orEmpty()
    val job = remember(id) { mutableStateOf(store.jobs.firstOrNull { it.id == id }) }
    val polling = remember(id) { mutableStateOf(true) }
    val confirmCancel = remember { mutableStateOf(false) }
    val showCelebration = remember { mutableStateOf(false) }

    LaunchedEffect(id, polling.value) {
        while (polling.value) {
            val before = job.value?.status
            val j = try {
                store.pollJob(id)
            } catch (e: IOException) {
                store.showToast(e.message ?: "刷新失败")
                polling.value = false
                return@LaunchedEffect
            }
            if (j != null) {
                job.value = j
                if (j.status !in activeStatuses) {
                    // 只在看着它完成时庆祝，打开已完成的任务不庆祝。
                    if (j.status == "succeeded" && before != "succeeded") showCelebration.value = true
                    polling.value = false
                }
            }
            delay(2000)
        }
    }
    LaunchedEffect(showCelebration.value) {
        if (showCelebration.value) {
            delay(1800)
            showCelebration.value = false
        }
    }
    DisposableEffect(Unit) { VideoPlayerDisposable() }

    val j = job.value
    val status = j?.status.orEmpty()
    val done = status == "succeeded"
    val failed = status == "failed"
    val queued = status == "queued" || status == "pending"
    val running = status in activeStatuses
    val resultUrl = if (done) KouboApi.resultURL(id) else ""
    val plateAsset = store.scenePreviewAsset()
    val plateUrl = store.scenePreviewUrl()
    val portraitId = store.produceDraft.portraitId.ifBlank { store.activePortraitId }
    val portrait = store.portraits.find { it.id == portraitId }
    val pct = store.activeJob?.takeIf { it.id == id }?.progress ?: j?.progress ?: 0

    Column(Modifier.fillMaxSize().background(studioBg)) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onClose) { Text("关闭", color = studioMuted, fontSize = 14.sp) }
            Text("生成视频", color = studioInk, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Box(Modifier.padding(end = 8.dp)) { if (j != null) StatusChip(status) }
        }
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            BoxWithConstraints(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AbstractPhoneFrame(width = previewWidthFor(maxWidth)) {
                    PhoneFrameContent(
                        done, resultUrl, failed, plateAsset, context, plateUrl, portrait,
                        hasPreviewStill = plateAsset.isNotBlank() || plateUrl.isNotBlank() || portrait != null,
                        store, job, showCelebration,
                        pct, store.phaseLabel(j?.phase.orEmpty(), status), queued,
                    )
                }
            }
            if (j != null && (running || failed)) {
                Spacer(Modifier.height(16.dp))
                DetailPanel(
                    if (failed) DetailTone.Fail else DetailTone.Run,
                    store.phaseLabel(j.phase, j.status),
                    if (failed) j.error else j.sub,
                ) {
                    j.shotStatuses().forEachIndexed { i, s ->
                        if (s == "failed") FailedShotRow(i + 1) {
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) { retrySliceAndPoll(store, id, i + 1) }
                                        ?.let { job.value = it }
                                    polling.value = true
                                } catch (e: IOException) {
                                    store.showToast(e.message ?: "重试失败")
                                }
                            }
                        }
                    }
                }
            }
        }
        Column(
            Modifier.fillMaxWidth().background(paper).padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when {
                j == null -> {}
                running -> GhostButton(if (queued) "取消排队" else "取消制作", { confirmCancel.value = true }, Modifier.fillMaxWidth())
                done -> TealButton("下载", { scope.launch { downloadAndNotify(context, id, store) } }, Modifier.fillMaxWidth())
                else -> TealButton("返回文案", onToJobsTab, Modifier.fillMaxWidth())
            }
        }
    }

    if (confirmCancel.value) {
        Dialog(onDismissRequest = { confirmCancel.value = false }) {
            Box(Modifier.clip(RoundedCornerShape(20.dp)).background(paper)) {
                ConfirmCancelContent(confirmCancel, queued, scope, store, job, polling)
            }
        }
    }
}

/** 详情面板：左侧色带按 [tone] 着色。 */
@Composable
private fun DetailPanel(tone: DetailTone, title: String, text: String, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(14.dp)
    Row(Modifier.fillMaxWidth().clip(shape).background(paper).border(1.dp, studioBorder, shape)) {
        Box(Modifier.width(4.dp).height(64.dp).background(if (tone == DetailTone.Fail) danger else studioTeal))
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(title, color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (text.isNotBlank()) Text(text, color = studioMuted, fontSize = 12.sp, lineHeight = 18.sp)
            content()
        }
    }
}

@Composable
private fun FailedShotRow(index: Int, onRetry: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("第 $index 镜生成失败", Modifier.weight(1f), color = danger, fontSize = 12.sp)
        TextButton(onClick = onRetry) { Text("重试第 $index 镜", color = studioTeal, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    }
}
