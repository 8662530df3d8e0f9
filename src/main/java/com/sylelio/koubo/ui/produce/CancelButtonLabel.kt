/*
 * Draws a fixed, bold, teal text label, called as CancelButtonLabel() inside a RowScope such as a
 * button's content slot.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.sylelio.koubo.ui.theme.studioTeal

object CancelButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = "撤销",
            color = studioTeal,
            fontWeight = FontWeight.Bold,
        )
    }
}
