package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.CameraModes
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.ScriptEmotions
import com.sylelio.koubo.ui.components.AbstractPhoneFrame
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.components.previewWidthFor
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal

/*
 * This file holds part of the produce screens. This part is the storyboard confirmation step:
 * it lists the shots, previews the selected one, lets the user bind portraits and starts the job.
 * The members below are declared in the other parts of the file:
 *
 * private fun clearBoundPortrait(store: DemoStore, index: Int, onIndex: (Int) -> Unit)
 * private fun bindPortrait(shot: StoryboardShot?, store: DemoStore, item: PortraitItem, index: Int, onIndex: (Int) -> Unit)
 * @Composable private fun legacyPreviewContent(plateAsset: String, plateUrl: String, portrait: PortraitItem?)
 * @Composable fun ShotStillPreview(plateAsset: String, plateUrl: String, item: PortraitItem?)
 */
@Composable
private fun LegacyProduceConfirmStep(store: DemoStore, onJobStarted: (String) -> Unit) {
    // A blank camera mode is labelled as "static".
    val cameraMode = store.produceDraft.cameraMode
        .ifBlank { "static" }
    val scenePreviewAsset = store.scenePreviewAsset()
    val scenePreviewUrl = store.scenePreviewUrl()
    // 每句台词 → 一镜（携带情绪/人选绑定）；无拆句时用正文单镜占位
    val shots = remember(
        store.scriptSegments,
        store.body,
        store.defaultEmotion,
        store.produceDraft.portraitId,
        store.activePortraitId,
    ) {
        // With split lines, portraitId is the portrait actually used and may be inherited.
        // boundPortraitId is only the trimmed per-line binding, and blank means the line follows
        // the default.
        if (store.scriptSegments.isNotEmpty()) {
            store.scriptSegments.mapIndexed { index, seg ->
                StoryboardShot(
                    index = index + 1,
                    text = seg.text,
                    emotion = seg.emotion,
                    portraitId = store.effectiveSegPortraitId(seg),
                    boundPortraitId = seg.portraitId.trim(),
                    segmented = true,
                )
            }
        } else {
            // Without split lines, the draft's portrait wins and the active portrait is the
            // fallback. Both ids are the same value, so this shot never shows the "default" tile.
            val bound = store.produceDraft.portraitId.ifBlank { store.activePortraitId }
            listOf(
                StoryboardShot(
                    index = 1,
                    text = store.body,
                    emotion = store.defaultEmotion,
                    portraitId = bound,
                    boundPortraitId = bound,
                    segmented = false,
                ),
            )
        }
    }
    // Keyed on the shot count, so the selection resets to the first shot when shots are added or
    // removed. Edits that keep the count, such as changing a line's text or portrait, leave the
    // selected shot in place.
    var activeIdx by remember(shots.size) { mutableIntStateOf(0) }
    // Runs once each time this step enters composition. A failing background refresh is swallowed
    // by runCatching, so the scene setup and default transition below still run.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        store.setProduceTransition("hard")  // 台词连接默认硬切
    }
    // shots always holds at least one entry, because both branches build one or more. If activeIdx
    // ever falls past the end, the first shot is shown instead.
    val curShot = shots.getOrNull(activeIdx) ?: shots.firstOrNull()
    // Null when the shot's portrait id matches no loaded portrait. The preview then gets no
    // portrait.
    val activePortrait = curShot?.let { s -> store.portraits.firstOrNull { it.id == s.portraitId } }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFFDCE8EF), Color(0xFFF3F7F9), studioBg))),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // 分镜栏：点行切换预览的镜头
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("镜头", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Text(
                        "共 ${shots.size} 镜 · 点选切换预览",
                        color = studioMuted,
                        fontSize = 11.sp,
                    )
                }
                shots.forEachIndexed { i, shot ->
                    val port = store.portraits.firstOrNull { it.id == shot.portraitId }
                    // Whitespace runs, including newlines, collapse to single spaces before
                    // measuring. A 40-character line shows its first 36 characters plus "…", which
                    // is 37 in all. The placeholder only applies when nothing is left after
                    // trimming.
                    val oneLine = shot.text.replace(Regex("\\s+"), " ").trim().let { t ->
                        if (t.length > 36) t.take(36) + "…" else t.ifBlank { "（无台词）" }
                    }
                    val selected = i == activeIdx
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .border(
                                if (selected) 1.5.dp else 1.dp,
                                if (selected) studioTeal else studioBorder.copy(alpha = 0.75f),
                                RoundedCornerShape(12.dp),
                            )
                            .background(if (selected) studioTeal.copy(alpha = 0.06f) else Color(0xFFF8FAFC))
                            .clickable { activeIdx = i }
                            .padding(10.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // 44dp wide at 9:16 gives a thumbnail about 78dp tall.
                        Box(
                            modifier = Modifier
                                .width(44.dp)
                                .aspectRatio(9f / 16f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color(0xFF1A2332)),
                            contentAlignment = androidx.compose.ui.Alignment.TopStart,
                        ) {
                            // Every thumbnail uses the same scene plate and differs only by the
                            // shot's portrait, which may be null.
                            ShotStillPreview(scenePreviewAsset, scenePreviewUrl, port)
                            Text(
                                "${shot.index}",
                                modifier = Modifier
                                    .align(androidx.compose.ui.Alignment.TopStart)
                                    .padding(3.dp)
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(Color.Black.copy(alpha = 0.55f))
                                    .padding(horizontal = 4.dp, vertical = 1.dp),
                                color = Color.White,
                                fontSize = 9.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Text("镜 ${shot.index}", color = studioInk, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(3.dp))
                            Text(
                                oneLine,
                                color = studioInk,
                                fontSize = 12.sp,
                                lineHeight = 16.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
            Text(
                "镜 ${curShot?.index ?: 1}",
                color = studioInk,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.3).sp,
            )
            Text(
                listOfNotNull(
                    curShot?.let { ScriptEmotions.label(it.emotion) },
                    CameraModes.label(cameraMode),
                ).joinToString(" · "),
                color = studioMuted,
                fontSize = 12.sp,
            )
            // 说话预览画幅
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AbstractPhoneFrame(
                    width = previewWidthFor(maxWidth),
                ) {
                    legacyPreviewContent(scenePreviewAsset, scenePreviewUrl, activePortrait)
                }
            }
            // 说话效果区：本镜台词（随分镜栏切换），超 96 字截断加省略号
            val speechLine = curShot?.text?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
            val speechDisplay = speechLine.ifBlank { "（暂无正文）" }
            // Same cut at 96 characters: a 100-character line shows 96 characters plus "…". Blank
            // text has already become the placeholder, so it is never cut.
            val speechTrimmed = if (speechDisplay.length > 96) {
                speechDisplay.take(96) + "…"
            } else {
                speechDisplay
            }
            Text(
                "「$speechTrimmed」",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                color = studioInk,
                fontSize = 14.sp,
                lineHeight = 21.sp,
            )
            // 本镜人像选择
            Text("本镜底图 · 点选即用", color = studioMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // 「默认」项：仅拆句时显示，本镜未单独绑定人像时选中
                if (curShot?.segmented == true) {
                    // Selected exactly when this line has no binding of its own and so uses the
                    // default portrait.
                    val defaultSel = curShot.boundPortraitId.isBlank()
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(if (defaultSel) 2.dp else 1.dp, if (defaultSel) studioTeal else studioBorder, RoundedCornerShape(12.dp))
                            .background(if (defaultSel) studioTeal.copy(alpha = 0.08f) else shellStone)
                            .clickable { clearBoundPortrait(store, activeIdx) { activeIdx = it } },
                        contentAlignment = androidx.compose.ui.Alignment.Center,
                    ) {
                        Text("默认", color = studioMuted, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
                store.portraits.forEach { item ->
                    val sel = if (curShot?.segmented == true) {
                        curShot.boundPortraitId == item.id
                    } else {
                        curShot?.portraitId == item.id
                    }
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .border(if (sel) 2.dp else 1.dp, if (sel) studioTeal else studioBorder, RoundedCornerShape(12.dp))
                            .clickable { bindPortrait(curShot, store, item, activeIdx) { activeIdx = it } },
                        contentAlignment = androidx.compose.ui.Alignment.TopStart,
                    ) {
                        AuthAsyncImage(item.url, item.name, Modifier.fillMaxSize(), ContentScale.Crop)
                    }
                }
            }
            // The background part is dropped when the scene label is blank. With neither part
            // present, the text is empty.
            Text(
                listOfNotNull(
                    store.sceneLabel().takeIf { it.isNotBlank() }?.let { "背景 $it" },
                    curShot?.let { "情绪 ${ScriptEmotions.label(it.emotion)}" },
                ).joinToString(" · "),
                color = studioMuted, fontSize = 12.sp,
            )
        }
        // 底部操作区
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .border(1.dp, studioBorder.copy(alpha = 0.6f), RoundedCornerShape(0.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The hard-cut transition is set again right before starting, so the job always starts
            // with it even if it was changed after the effect ran. A blank id means no job was
            // started, and navigation is skipped.
            TealButton("开始制作", { store.setProduceTransition("hard"); val id = store.startJob(); if (id.isNotBlank()) onJobStarted(id) }, modifier = Modifier.fillMaxWidth())
            // Leaves this step without starting a job and without undoing any portrait bindings.
            TextButton(onClick = { store.goToProduceStep(3) }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("上一步", color = studioMuted, fontSize = 12.sp) }
        }
    }
}
