package com.sylelio.koubo.ui.produce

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.WorldPacks
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import kotlinx.coroutines.launch

@Composable
private fun ProduceSceneStep(store: DemoStore, onNext: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Runs once when the step enters composition. A failed background refresh is swallowed here so
    // the scene checks below still run; only pull-to-refresh reports errors.
    LaunchedEffect(Unit) {
        runCatching { store.refreshBackgrounds() }
        store.ensureProduceSceneForScript()
        // Reads as blank OR (unknown world AND not a user background id). An id that is not a
        // known world but names a user background is kept.
        if (store.produceDraft.worldId.isBlank() || store.findWorld(store.produceDraft.worldId) == null && !WorldPacks.isUserBackgroundId(store.produceDraft.worldId)) {
            store.setProduceClassicWorld(true)
        }
    }

    // Fallback order: draft world, then the world for the draft's genre, then the first system
    // studio, then the classic pack. This only picks which card is highlighted; nothing is written
    // to the draft until a tap or "next".
    val selectedId: String =
        store.produceDraft.worldId.ifBlank { store.findWorldByGenre(store.produceDraft.gameGenre)?.id.orEmpty() }
            .ifBlank { store.systemStudios.firstOrNull()?.id.orEmpty() }
            .ifBlank { WorldPacks.CLASSIC.id }
    var sceneFilter by remember { mutableStateOf("all") }
    // Genres counted as indoor by the scene filter.
    val indoorGenres = remember { setOf("cafe", "library", "studio", "office") }
    val filteredStudios = remember(store.systemStudios, sceneFilter) {
        // An empty system list falls back to the bundled studios, so the grid is never empty just
        // because the studios have not loaded yet.
        val list = store.systemStudios.ifEmpty { WorldPacks.studios }
        when (sceneFilter) {
            "indoor" -> list.filter { it.genre in indoorGenres }
            "outdoor" -> list.filter { it.genre !in indoorGenres }
            else -> list
        }
    }
    var refreshing by remember { mutableStateOf(false) }
    // The refreshing flag is cleared in finally, so the spinner stops on both success and failure.
    // A failure shows the exception message, or a generic text when the message is null.
    fun refresh() {
        scope.launch {
            try {
                refreshing = true
                store.refreshBackgrounds()
                store.appendEvent("已刷新空镜与青鸾场景")
                store.showToast("已刷新")
            } catch (e: Exception) {
                store.showToast(e.message ?: "刷新失败")
            } finally {
                refreshing = false
            }
        }
    }

    KouboPullRefreshBox(
        refreshing = refreshing,
        onRefresh = ::refresh,
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(18.dp),
        ) {
            PageHeader("选择场景")
            Text("选系统空镜或我的空镜；制作时再与形象合成。", fontSize = 12.sp, color = studioMuted)
            Spacer(Modifier.height(12.dp))
            Text("系统空镜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = studioInk)
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                listOf("all" to "全部", "indoor" to "户内", "outdoor" to "户外").forEach { (key, label) ->
                    val on = sceneFilter == key
                    // A radius far larger than the pill's height clamps to fully round ends at any
                    // text size.
                    val pillShape = RoundedCornerShape(999.dp)
                    Box(
                        Modifier
                            .clip(pillShape)
                            .background(if (on) studioTeal else paper)
                            .border(1.dp, if (on) studioTeal else studioBorder, pillShape)
                            .clickable { sceneFilter = key }
                            .padding(horizontal = 16.dp, vertical = 8.dp),
                    ) {
                        Text(
                            label,
                            fontSize = 13.sp,
                            color = if (on) Color.White else studioMuted,
                            fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                        )
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            // Two cards per row. For example, 5 studios give rows of 2, 2 and 1, and the lone card
            // keeps half width because of the trailing spacer.
            filteredStudios.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEach { w ->
                        val sel = selectedId == w.id
                        Column(
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .border(
                                    if (sel) 2.dp else 1.dp,
                                    if (sel) studioTeal else studioBorder,
                                    RoundedCornerShape(16.dp),
                                )
                                .background(paper)
                                .clickable { store.setProduceWorld(w.id, true) },
                        ) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(0.75f)
                                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                                    .background(Brush.linearGradient(w.artColors.map { Color(it) })),
                            ) {
                                val prev = w.previewAsset
                                when {
                                    prev.isBlank() -> { }
                                    // Both http and https URLs load remotely through the
                                    // authenticated loader. Any other non-blank value is treated
                                    // as a bundled plate asset.
                                    prev.startsWith("http") -> AuthAsyncImage(
                                        url = prev,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop,
                                        alignment = Alignment.Center,
                                        contentDescription = w.label,
                                    )
                                    else -> StudioPlateImage(asset = prev, modifier = Modifier.fillMaxSize())
                                }
                            }
                            Column(Modifier.padding(10.dp)) {
                                Text(w.label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                Text(w.sub, fontSize = 11.sp, color = studioMuted, maxLines = 1)
                            }
                        }
                    }
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
                Spacer(Modifier.height(10.dp))
            }
            if (store.backgrounds.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                Text("我的空镜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = studioInk)
                Spacer(Modifier.height(8.dp))
                store.backgrounds.chunked(2).forEach { pair ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        pair.forEach { item ->
                            val sel = selectedId == item.id
                            Column(
                                Modifier
                                    .weight(1f)
                                    .clip(RoundedCornerShape(16.dp))
                                    .border(
                                        if (sel) 2.dp else 1.dp,
                                        if (sel) studioTeal else studioBorder,
                                        RoundedCornerShape(16.dp),
                                    )
                                    .background(paper)
                                    .clickable { store.setProduceUserBackground(item, true) },
                            ) {
                                AuthAsyncImage(
                                    url = item.url,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .aspectRatio(0.75f)
                                        .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                                    contentScale = ContentScale.Crop,
                                    alignment = Alignment.Center,
                                    contentDescription = item.name,
                                )
                                Column(Modifier.padding(10.dp)) {
                                    Text(item.name, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    Text("我的空镜", fontSize = 11.sp, color = studioMuted, maxLines = 1)
                                }
                            }
                        }
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            Spacer(Modifier.height(10.dp))
            TealButton(
                text = "下一步",
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedId.isNotBlank(),
                onClick = {
                    if (!store.hasProduceScene()) {
                        store.showToast("请先选择场景")
                        return@TealButton
                    }
                    store.setProduceWorld(selectedId, true)
                    store.ensureProduceSceneForScript()
                    onNext()
                },
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
