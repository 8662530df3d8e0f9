package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.AccentCard
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.components.PageHeader
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioTeal

// Portrait selection step: the pull-to-refresh wrapper, the portrait grid in two
// columns, and the action buttons.
@Composable
private fun ProducePortraitStep(
  store: DemoStore,
  onSetup: () -> Unit,
  onNext: () -> Unit,
) {
  val scope = rememberCoroutineScope()
  val refreshingState = remember { mutableStateOf(false) }
  val isRefreshing = refreshingState.value
  // Keyed on scope and store so the same lambda survives recompositions; refreshingState is
  // remembered without keys, so every refresh writes to one state object.
  val onRefresh = remember(scope, store) {
    {
      refreshPortraits(
        scope,
        refreshingState,
        store,
      )
    }
  }
  KouboPullRefreshBox(
    isRefreshing = isRefreshing,
    onRefresh = onRefresh,
    modifier = Modifier.fillMaxSize(),
  ) {
    Column(
      modifier = Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(18.dp),
    ) {
      PageHeader(
        title = "选择形象",
      )
      // With no portraits, only the setup card shows; the Next and re-init buttons are never shown
      // here.
      if (store.portraits.isEmpty()) {
        AccentCard {
          EmptyPortraitContent(
            onSetup = onSetup,
          )
        }
      } else {
        // Rows of two, with any odd item alone in the last row: 5 portraits give rows of 2, 2 and
        // 1.
        store.portraits.chunked(2).forEach { row ->
          Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
          ) {
            row.forEach { portrait ->
              val selected = store.produceDraft.portraitId == portrait.id
              // Clip comes before background and clickable, so the paper fill and the click ripple
              // stay inside the rounded corners.
              Column(
                modifier = Modifier
                  .weight(1f)
                  .clip(RoundedCornerShape(16.dp))
                  .border(
                    if (selected) 2.dp else 1.dp,
                    if (selected) studioTeal else studioBorder,
                    RoundedCornerShape(16.dp),
                  )
                  .background(paper)
                  .clickable { store.selectProducePortrait(portrait.id) },
              ) {
                // Width fills the cell and height follows at 3:4, so a 160dp cell gives about
                // 213dp; Crop with TopCenter trims from the bottom first.
                AuthAsyncImage(
                  url = portrait.url,
                  contentDescription = portrait.name,
                  modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(3f / 4f)
                    .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)),
                  contentScale = ContentScale.Crop,
                  alignment = Alignment.TopCenter,
                )
                Column(modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp)) {
                  Text(
                    portrait.name,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                  )
                  // The active portrait is marked as default, independent of which one is
                  // currently selected.
                  if (portrait.active) {
                    Text(
                      "默认",
                      color = studioTeal,
                      fontSize = 10.sp,
                    )
                  }
                }
              }
            }
            // Keep a lone portrait at half width.
            if (row.size == 1) {
              Spacer(Modifier.weight(1f))
            }
          }
          Spacer(Modifier.height(10.dp))
        }
        GhostButton(text = "重新初始化形象", onClick = onSetup, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(10.dp))
        // Stays disabled until a portrait id is chosen; a blank id means no selection.
        TealButton(
          text = "下一步",
          onClick = onNext,
          enabled = store.produceDraft.portraitId.isNotBlank(),
          modifier = Modifier.fillMaxWidth(),
        )
      }
      // Bottom space sits outside both branches, so it is always added.
      Spacer(Modifier.height(24.dp))
    }
  }
}
