/*
 * Renders the empty state for the portrait picker: a bold heading, a muted smaller hint and a
 * full-width button whose tap goes to onSetup.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.studioMuted

@Composable
internal fun ColumnScope.ProducePortraitEmptyContent(onSetup: () -> Unit) {
    Text("形象库为空", fontWeight = FontWeight.SemiBold)
    Text(
        "请先完成初始化引导，添加你的形象",
        color = studioMuted,
        fontSize = 13.sp,
    )
    // These children are ColumnScope extensions, so they stack in the caller's Column, with 12dp
    // of space between the hint and the button.
    Spacer(Modifier.height(12.dp))
    TealButton(
        text = "去初始化形象",
        onClick = onSetup,
        modifier = Modifier.fillMaxWidth(),
    )
}
