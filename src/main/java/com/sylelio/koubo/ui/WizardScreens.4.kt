package com.sylelio.koubo.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoScenes
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.ScenePreviewArt
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import kotlinx.coroutines.launch

@Composable
fun SceneWizardScreen(store: DemoStore, onBack: () -> Unit, onDone: () -> Unit) {
    // Tied to this composition, so an in-flight submit is cancelled if the screen leaves.
    val scope = rememberCoroutineScope()
    var selectedSceneId by remember {
        // Fallback order: draft scene, then store scene, then "studio", so the initial id is never
        // blank.
        mutableStateOf(store.produceDraft.sceneId.ifBlank { store.sceneId.ifBlank { "studio" } })
    }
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
        // This also runs once on entry, so whenever the chosen id is in DemoScenes the field
        // starts with that scene's default prompt, not the draft prompt.
        DemoScenes.all.firstOrNull { it.id == selectedSceneId }?.let { cameraPrompt = it.prompt }
    }

    fun submit() {
        // Re-entry guard: while a request is in flight, further taps are ignored even if the
        // button's enabled state has not updated yet.
        if (submitting || selectedSceneId.isBlank()) return
        submitting = true
        // The "studio" scene never sends the typed prompt; it goes through
        // advanceRecordingToProductionPlanning with an empty prompt instead of confirmProduction.
        val sendStudio = selectedSceneId == "studio"
        val prompt = if (sendStudio) "" else cameraPrompt
        scope.launch {
            val accepted = if (sendStudio) {
                // A thrown error is reported as a long message and counts as not accepted; it does
                // not escape the coroutine.
                runCatching { store.advanceRecordingToProductionPlanning() }
                    .onFailure { ApiErrors.showLong(store, it, "分配镜台确认失败") }
                    .isSuccess
            } else {
                // The value returned here decides navigation; onConfirmed only updates status and
                // chip or shows the refresh banner.
                store.confirmProduction(
                    sceneId = selectedSceneId,
                    cameraPrompt = prompt,
                    onConfirmed = { ok ->
                        if (ok) {
                            store.status = "已接单"
                            store.chip = "下单中"
                        } else {
                            store.showApiRefreshBanner("分配镜台确认失败")
                        }
                    },
                )
            }
            // Reset before navigating, so a failed attempt leaves the button usable for a retry.
            submitting = false
            // On rejection or error the screen stays open with the selection and prompt intact.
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
            // Pairs of scenes give a two-column grid; the last row may hold one.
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
                    // The lone card in an odd last row gets a spacer of equal weight, so it keeps
                    // half width instead of stretching across the row.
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
            TealButton(
                text = if (submitting) "提交中…" else "确认场景",
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !submitting && selectedSceneId.isNotBlank(),
            )
        }
    }
}
