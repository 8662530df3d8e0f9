/*
 * Holds three composable lambdas with a RowScope receiver, each drawing one semibold Text. Two use
 * the studioTeal theme color and one uses a literal ARGB color. Only the first keeps the default
 * font size; the other two set 13 sp.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.studioTeal

object `ComposableSingletons$JobsScreenKt` {
    /**
     * Keeps the default font size, unlike the 13 sp used by the other two.
     */
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text(text = "开始制作", color = studioTeal, fontWeight = FontWeight.SemiBold)
    }
    internal var lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "全部",
            color = studioTeal,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * Uses a literal ARGB color rather than a theme color, while matching lambda_2 in size and
     * weight.
     */
    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "删",
            color = Color(0xFFEF4444),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
