package com.sylelio.koubo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.studioTeal
import kotlinx.coroutines.launch

/** 成片完成的庆祝层：暗色蒙层淡入，对勾弹出，外圈扩散淡出。 */
@Composable
internal fun SuccessCelebration(modifier: Modifier = Modifier) {
    val overlayAlpha = remember { Animatable(0f) }
    val checkScale = remember { Animatable(0f) }
    val burst = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        fadeOverlay(overlayAlpha)
        launch { expandBurst(burst) }
        scaleCheck(checkScale)
    }
    Box(
        modifier.background(Color(0x660B1610).copy(alpha = 0.4f * overlayAlpha.value)),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            Modifier.size(72.dp).scale(1f + burst.value * 1.4f).alpha(1f - burst.value)
                .border(3.dp, studioTeal, CircleShape),
        )
        Box(
            Modifier.size(72.dp).scale(checkScale.value).clip(CircleShape).background(studioTeal),
            contentAlignment = Alignment.Center,
        ) {
            Text("\u2713", color = Color.White, fontSize = 36.sp, fontWeight = FontWeight.Bold)
        }
    }
}
