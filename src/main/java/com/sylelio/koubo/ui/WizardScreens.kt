package com.sylelio.koubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioNavy
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft

/** Segmented progress rail: step [current] of [steps]. */
@Composable
private fun WizRail(current: Int, steps: Int = 2) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (i in 0 until steps) {
            // weight(1f) gives every segment an equal share of the width left after the 8dp gaps.
            Box(
                Modifier.weight(1f).height(3.dp).clip(RoundedCornerShape(2.dp))
                    .background(
                        when {
                            // current is zero-based: with current = 1 and steps = 2, segment 0 is
                            // navy (done) and segment 1 is teal. A current at or past steps leaves
                            // every segment navy.
                            i < current -> studioNavy
                            i == current -> studioTeal
                            else -> studioBorder
                        },
                    ),
            )
        }
    }
    // This spacer sits outside the Row, so the 16dp gap lands in the caller's layout below the
    // rail.
    Spacer(Modifier.height(16.dp))
}

/** Big selectable card. */
@Composable
private fun ChoiceCard(
    title: String, subtitle: String, selected: Boolean,
    onClick: () -> Unit, modifier: Modifier = Modifier, brush: Brush? = null,
) {
    // The clip comes before the border, clickable and padding, so the outline and the tap ripple
    // follow the rounded corners, and the padded area stays tappable.
    Column(
        modifier
            .clip(RoundedCornerShape(18.dp))
            .border(if (selected) 2.dp else 1.dp, if (selected) studioTeal else studioBorder, RoundedCornerShape(18.dp))
            .background(paper)
            .clickable(onClick = onClick)
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        // Illustration block: the given brush, or a plain soft teal fill
        Box(
            Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(14.dp))
                .background(brush ?: Brush.linearGradient(listOf(studioTealSoft, studioTealSoft))),
            contentAlignment = Alignment.Center,
        ) {
        }
        // A null brush gives a two-stop gradient of one colour, which draws as a plain fill.
        Spacer(Modifier.height(10.dp))
        Text(title, color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, color = studioMuted, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}
