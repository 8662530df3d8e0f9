package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioNavy

@Composable
private fun ProduceStepRail(
    step: Int,
    reachedStep: Int,
    onSelect: (Int) -> Unit,
) {
    // The list size fixes the steps at 1 to 4. A step outside that range leaves no tab
    // highlighted.
    val labels = listOf("形象", "场景", "文案", "制作")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(shellStone)
                .padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            labels.forEachIndexed { index, label ->
                // Steps are numbered from 1.
                val target = index + 1
                val current = target == step
                val reachable = target <= reachedStep
                // For step 3 and reachedStep 4, tabs 1 and 2 count as completed, tab 3 is current,
                // and tab 4 is only reachable.
                val completed = reachable && target < step
                // Every tab is clickable, even one past reachedStep. onSelect gets the raw step
                // number, so any gating happens in the caller.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(if (current) paper else Color.Transparent)
                        .then(
                            if (current) {
                                Modifier.border(1.dp, studioBorder.copy(alpha = 0.7f), RoundedCornerShape(10.dp))
                            } else {
                                // The bare Modifier leaves the chain unchanged, so only the
                                // current tab gets a border.
                                Modifier
                            },
                        )
                        .clickable { onSelect(target) }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = label,
                        color = when {
                            // Current is checked first, so the active tab uses ink even when it
                            // lies beyond reachedStep.
                            current -> studioInk
                            completed -> studioNavy
                            reachable -> studioMuted
                            else -> studioMuted.copy(alpha = 0.38f)
                        },
                        fontSize = 12.sp,
                        fontWeight = if (current) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}
