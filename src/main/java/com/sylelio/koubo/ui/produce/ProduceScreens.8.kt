package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import com.sylelio.koubo.ui.components.AuthAsyncImage
import androidx.compose.material3.Text

@Composable
private fun ShotStillPreview(sceneImageUrl: String, slotImageUrl: String, portrait: PortraitItem?) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // A scene image takes priority over the slot image. The dark fill shows only when both
        // URLs are blank.
        if (sceneImageUrl.isNotBlank()) {
            StudioPlateImage(sceneImageUrl, Modifier.fillMaxSize())
        } else if (slotImageUrl.isNotBlank()) {
            AuthAsyncImage(slotImageUrl, "背景", Modifier.fillMaxSize(), ContentScale.Crop, Alignment.Center)
        } else {
            Box(Modifier.fillMaxSize().background(Color(0xFF243044)))
        }
        // 人物图贴底居中叠在背景上，作为场景和人物组合后的预览。
        if (portrait != null) {
            // The portrait spans the whole box, but Fit with BottomCenter keeps its aspect ratio
            // and pins it to the bottom edge. Because it is drawn after the background, it sits on
            // top.
            AuthAsyncImage(
                url = portrait.url,
                name = portrait.name,
                modifier = Modifier.fillMaxSize().align(Alignment.BottomCenter),
                contentScale = ContentScale.Fit,
                alignment = Alignment.BottomCenter,
            )
        } else if (sceneImageUrl.isBlank() && slotImageUrl.isBlank()) {
            // The placeholder appears only when there is no portrait and neither background URL is
            // set.
            Text("待合成", Modifier.align(Alignment.Center), Color.White.copy(alpha = 0.45f),
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

private fun setSceneText(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptLine(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptDraft(s: MutableState<String>, v: String) { s.value = v }
private fun setScriptNote(s: MutableState<String>, v: String) { s.value = v }

private fun segIndex(s: MutableIntState): Int = s.intValue
private fun setSegIndex(s: MutableIntState, v: Int) { s.intValue = v }

private fun clearSegPortrait(store: DemoStore, state: MutableIntState) {
    store.setSegPortrait(segIndex(state), "")
}

// 分段镜头只改当前段的人物，否则改整体选中的人物。
private fun pickPortrait(shot: StoryboardShot?, store: DemoStore, item: PortraitItem, state: MutableIntState) {
    // A null shot is treated like an unsegmented one, so it updates the overall selection.
    if (shot != null && shot.segmented) {
        store.setSegPortrait(segIndex(state), item.id)
    } else {
        store.selectProducePortrait(item.id)
    }
}
