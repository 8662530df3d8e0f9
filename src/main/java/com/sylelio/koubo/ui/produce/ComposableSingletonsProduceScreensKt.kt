/*
 * Holds three composable lambdas with a RowScope receiver, each emitting a single Text. One is in
 * studioTeal at default size and weight. The other two are in studioMuted at 13 sp semibold.
 */
package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal

object `ComposableSingletons$ProduceScreensKt` {
    /**
     * The only one of the three that keeps the default size and weight and uses the teal color.
     */
    internal var lambda_1: @Composable RowScope.() -> Unit = {
        Text(
            text = "发送",
            color = studioTeal
        )
    }
    internal var lambda_2: @Composable RowScope.() -> Unit = {
        Text(
            text = "返回文案",
            color = studioMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
    /**
     * Styled the same as lambda_2; only the text differs.
     */
    internal var lambda_3: @Composable RowScope.() -> Unit = {
        Text(
            text = "上一步",
            color = studioMuted,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
