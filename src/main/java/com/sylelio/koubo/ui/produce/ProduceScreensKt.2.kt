package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.AbstractPhoneFrame
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.components.previewWidthFor
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted

// Confirmation step of the produce flow: it shows the scene preview, the script
// text and the scene label, and the buttons that start generation or go back.
@Composable
private fun ProduceConfirmStep(store: DemoStore, onJobStarted: (String) -> Unit) {
    val plateAsset = store.scenePreviewAsset()
    val plateUrl = store.scenePreviewUrl()
    // A blank draft portrait falls back to the active one; with no match, item is null and the
    // preview gets no foreground.
    val portraitId = store.produceDraft.portraitId.ifBlank { store.activePortraitId }
    val item = store.portraits.find { it.id == portraitId }
    // Runs of whitespace, including newlines, become one space, e.g. "a\n\n b " becomes "a b".
    val bodyText = store.body.replace(Regex("\\s+"), " ").trim()
    // Keyed on Unit, so this runs once per entry into the step, not on each recomposition. A
    // failed background refresh is swallowed, so the scene check and the transition reset still
    // run.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        store.setProduceTransition("hard")
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("生成完整视频", color = studioInk, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(18.dp))
            // Phone-shaped preview of the scene plate
            BoxWithConstraints(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                AbstractPhoneFrame(width = previewWidthFor(maxWidth)) {
                    PlatePreview(plateAsset, plateUrl, fg = item)
                }
            }
            Spacer(Modifier.height(18.dp))
            // Info card
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(paper)
                    .border(1.dp, studioBorder.copy(alpha = 0.8f), RoundedCornerShape(14.dp))
                    .padding(14.dp),
            ) {
                Text("文案", color = studioMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(6.dp))
                // Limits apply to the collapsed text: over 120 chars shows the first 120 plus "…"
                // (121 shown), and blank text shows a placeholder.
                val excerpt =
                    if (bodyText.length > 120) bodyText.take(120) + "…" else bodyText.ifBlank { "暂无正文" }
                Text("「$excerpt」", color = studioInk, fontSize = 14.sp, lineHeight = 21.sp)
                Spacer(Modifier.height(10.dp))
                // A blank label gives an empty string, but the Text still takes its place.
                Text(
                    store.sceneLabel().takeIf { it.isNotBlank() }?.let { "背景 $it" }.orEmpty(),
                    color = studioMuted,
                    fontSize = 12.sp,
                )
            }
        }
        // Bottom action bar
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .border(1.dp, studioBorder.copy(alpha = 0.6f), RoundedCornerShape(0.dp))
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            TealButton(
                "生成完整视频",
                {
                    // Reset to "hard" again right before startJob, so the job starts with that
                    // transition even if it changed after the effect ran.
                    store.setProduceTransition("hard")
                    val jobId = store.startJob()
                    // A blank id means no job to follow, so the screen stays on this step.
                    if (jobId.isNotBlank()) onJobStarted(jobId)
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // Goes back to step 3 without starting a job.
            TextButton(onClick = { store.goToProduceStep(3) }, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("修改", color = studioMuted, fontSize = 13.sp)
            }
        }
    }
}
