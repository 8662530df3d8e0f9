/*
 * Shared Compose pieces for the app's screens, all colored from the theme package: a wave-bottomed
 * header, the brand bar built on it, cards, status pills, buttons, a readiness grid and a
 * placeholder scene preview. kouboWaveShape gives WaveHeroBackground its outline, and BrandTopBar
 * wraps a row of CloudMark, two title lines and optional trailing and settings controls inside
 * that background. No state is held or shared; each composable draws only from its arguments, and
 * previewWidthFor is a plain function that maps an available width to a preview width.
 */
package com.sylelio.koubo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.*

/**
 * 波浪弧底形状：上沿平直，下沿以二次曲线向中间拱起，rise 控制拱起幅度。
 */
fun kouboWaveShape(rise: Float = 36f): GenericShape = GenericShape { size, _ ->
    moveTo(0f, 0f)
    // The path runs clockwise: across the top, down the right side to rise*0.35 above the bottom,
    // then back left along the curve.
    lineTo(size.width, 0f)
    lineTo(size.width, size.height - rise * 0.35f)
    // The control point sits rise*1.45 above the bottom, so the middle of the lower edge bows
    // upward. With height 200 and rise 36, the corners end at y=187.4, the control point is at
    // y=147.8, and the curve's midpoint is at 0.25*187.4+0.5*147.8+0.25*187.4=167.6. rise is in
    // pixels, not dp.
    quadraticTo(size.width / 2f, size.height - rise * 1.45f, 0f, size.height - rise * 0.35f)
    close()
}

@Composable
fun WaveHeroBackground(
    modifier: Modifier = Modifier,
    rise: Float = 36f,
    color: Color = shellPrimary,
    content: @Composable () -> Unit
) {
    // Keyed on rise, so a new shape is built only when rise changes, not on every recomposition.
    val shape = remember(rise) { kouboWaveShape(rise) }
    // Clipping comes before background, so both the fill and the child Canvas circles are cut to
    // the wave outline.
    Box(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color)
    ) {
        // 两个半透明白色圆作为光区
        Canvas(Modifier.matchParentSize()) {
            // Soft light circle near the top-right corner. On a 400x200 area the radius is 84 and
            // the center is (368, 44), so part of it spills past the edge and is clipped.
            drawCircle(
                color = Color.White.copy(alpha = 0.10f),
                radius = size.minDimension * 0.42f,
                center = Offset(size.width * 0.92f, size.height * 0.22f),
            )
            // The negative x puts the center outside the left edge. On 400x200 this is a
            // 110-radius circle centered at (-20, 176), so only part of it shows.
            drawCircle(
                color = Color.White.copy(alpha = 0.06f),
                radius = size.minDimension * 0.55f,
                center = Offset(size.width * -0.05f, size.height * 0.88f),
            )
        }
        // Content is placed after the Canvas, so it draws on top of the light circles.
        content()
    }
}

/** 青绿渐变圆角品牌小方块，内含云朵图标 */
@Composable
fun CloudMark(modifier: Modifier = Modifier, size: Int = 34, translucent: Boolean = false) {
    // Corner radius and icon size both scale with size. At the default 34, the corners are 9.52dp
    // and the icon is 17.68dp.
    val shape = RoundedCornerShape((size * 0.28f).dp)
    val brush = if (translucent) {
        Brush.linearGradient(listOf(Color.White.copy(alpha = 0.28f), Color.White.copy(alpha = 0.12f)))
    } else {
        Brush.linearGradient(listOf(studioTeal, studioNavy))
    }
    // The border is added only in translucent mode. It is chained after clip and background, so it
    // draws over the fill along the same shape.
    val borderModifier = if (translucent) Modifier.border(1.dp, Color.White.copy(alpha = 0.35f), shape) else Modifier
    Box(
        modifier
            .size(size.dp)
            .clip(shape)
            .background(brush)
            .then(borderModifier),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Outlined.Cloud,
            contentDescription = null,
            modifier = Modifier.size((size * 0.52f).dp),
            tint = Color.White
        )
    }
}

/** 顶部品牌栏 —— 直接接在彩色波浪区上，白色字 + 设置齿轮 */
@Composable
fun BrandTopBar(
    onSettings: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    // A larger rise than the default gives a deeper arch. The 34dp bottom padding below leaves
    // room so the row stays above the curved edge.
    WaveHeroBackground(rise = 40f) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(start = 18.dp, top = 12.dp, end = 10.dp, bottom = 34.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CloudMark(size = 34, translucent = true)
            Spacer(Modifier.width(12.dp))
            // The weight takes up all leftover width, which pushes trailing and the gear to the
            // end of the row.
            Column(Modifier.weight(1f)) {
                Text(
                    "宇播",
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = (-0.2).sp,
                    lineHeight = 22.sp
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    "示例数字人口播视频工作台",
                    color = Color.White.copy(alpha = 0.80f),
                    fontSize = 11.sp,
                    lineHeight = 14.sp
                )
            }
            // Trailing content comes first, so the settings gear, when present, is always the
            // rightmost item.
            trailing?.invoke()
            // The gear is shown only when a callback is passed; with no callback the bar has no
            // settings entry.
            if (onSettings != null) {
                IconButton(onClick = onSettings, modifier = Modifier.size(36.dp)) {
                    Icon(Icons.Outlined.Settings, "环境设置", tint = Color.White)
                }
            }
        }
    }
}

/** 页面标题（深色字） */
@Composable
fun PageHeader(title: String, subtitle: String? = null) {
    Column(Modifier.padding(bottom = 12.dp)) {
        Text(
            title,
            color = studioInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = (-0.4).sp,
            lineHeight = 26.sp
        )
        // A null, empty or whitespace-only subtitle hides both the subtitle and its spacer.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(subtitle, color = studioText, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}

/**
 * 场景预览插画 —— 按场景选用渐变底色的占位图。
 */
@Composable
fun ScenePreviewArt(sceneId: String, modifier: Modifier = Modifier) {
    // sceneId is matched exactly. Any other id, including an empty one, falls back to the slate
    // gradient.
    val brush = when (sceneId) {
        "office" -> Brush.linearGradient(listOf(Color(0xFFBBF7D0), Color(0xFF15803D)))
        "outdoor" -> Brush.linearGradient(listOf(Color(0xFF86EFAC), Color(0xFF047857)))
        "plain" -> Brush.linearGradient(listOf(Color(0xFFF8FAFC), Color(0xFF94A3B8)))
        else -> Brush.linearGradient(listOf(Color(0xFFCFD8E3), Color(0xFF64748B)))
    }
    Box(
        modifier
            .fillMaxWidth()
            .aspectRatio(1.3333334f)
            .background(brush)
    ) {
        // 人物剪影占位
        Box(
            Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 10.dp)
                .width(48.dp)
                .height(72.dp)
                .clip(RoundedCornerShape(topStart = 999.dp, topEnd = 999.dp, bottomEnd = 14.dp, bottomStart = 14.dp))
                .background(Color.White.copy(alpha = 0.28f))
        )
        // The first padding is an outer margin. The padding after background is inner spacing
        // inside the pill. 999dp corners make both ends fully round.
        Text(
            "预览",
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(10.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Color(0xFF0F172A).copy(alpha = 0.45f))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/** 主卡 —— 左侧青蓝渐变竖条 + 白卡 + 柔和投影 */
@Composable
fun AccentCard(
    highlighted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit
) {
    val shape = RoundedCornerShape(18.dp)
    // When highlighted, only the first of three stops is tinted, so paper covers most of the
    // gradient.
    val background = if (highlighted) {
        Brush.linearGradient(listOf(studioTealSoft, paper, paper))
    } else {
        Brush.linearGradient(listOf(paper, paper))
    }
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(if (highlighted) 10.dp else 2.dp, shape, clip = false)
            .clip(shape)
            .background(background)
            .border(
                1.dp,
                if (highlighted) studioTeal.copy(alpha = 0.14f) else studioBorder.copy(alpha = 0.7f),
                shape
            )
    ) {
        // The accent strip has a fixed height of 56dp, however tall the content column grows.
        Row(Modifier.padding(18.dp), verticalAlignment = Alignment.Top) {
            // 竖 accent strip
            Box(
                Modifier
                    .width(3.dp)
                    .height(56.dp)
                    .align(Alignment.Top)
                    .padding(top = 2.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Brush.verticalGradient(listOf(studioTeal, studioNavy)))
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) { content() }
        }
    }
}

/** 状态胶囊 —— 按任务状态着色 */
@Composable
fun StatusChip(status: String) {
    // The Triple is destructured into background, foreground and label. "queued" and "pending"
    // share one look. An unknown status shows its raw string in neutral colors.
    val (bg, fg, text) = when (status) {
        "ready" -> Triple(successBg, success, "可出片")
        "running" -> Triple(studioTealSoft, studioTealDark, "制作中")
        "queued", "pending" -> Triple(studioTealSoft, studioTealDark, "排队中")
        "succeeded" -> Triple(successBg, success, "成功")
        "failed" -> Triple(dangerBg, danger, "失败")
        "miss" -> Triple(warnBg, warn, "素材未齐")
        "cancelled" -> Triple(dangerBg, danger, "已取消")
        else -> Triple(studioTealSoft, studioText, status)
    }
    Row(
        Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        Box(
            Modifier
                .size(6.dp)
                .clip(CircleShape)
                .background(fg.copy(alpha = 0.7f))
        )
        Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 主按钮（实心青绿） */
@Composable
fun TealButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The caller's modifier comes first and the fixed 48dp height is applied after it.
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = studioTeal,
            contentColor = Color.White
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/**
 * Outlined counterpart of TealButton, with the same 48dp height and 14dp corners, but with
 * ink-colored content and no filled container.
 */
@Composable
fun GhostButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = studioInk)
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** 整宽的壳色主按钮 */
@Composable
fun ShellButton(text: String, onClick: () -> Unit, @Suppress("UNUSED_PARAMETER") modifier: Modifier = Modifier) {
    // Always fills the full width at 50dp, with higher elevation than TealButton.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = shellPrimary,
            contentColor = Color.White
        ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 6.dp)
    ) { Text(text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold) }
}

/** 出片条件指示 —— 形象、音色、场景三格 */
@Composable
fun ReadyGrid(
    videoReady: Boolean,
    voiceReady: Boolean,
    sceneReady: Boolean
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each cell gets weight 1f, so the three cells always split the row equally. The scene
        // cell uses its own pair of labels.
        ReadyCell("形象", if (videoReady) "已就绪" else "未设", videoReady, Modifier.weight(1f))
        ReadyCell("音色", if (voiceReady) "已就绪" else "未设", voiceReady, Modifier.weight(1f))
        ReadyCell("场景", if (sceneReady) "已选" else "未选", sceneReady, Modifier.weight(1f))
    }
}

@Composable
private fun ReadyCell(label: String, value: String, ready: Boolean, modifier: Modifier) {
    // A ready cell turns green in fill, border and value text. Otherwise it uses paper with a grey
    // border.
    Column(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(if (ready) successBg else paper)
            .border(
                1.dp,
                if (ready) success.copy(alpha = 0.15f) else studioBorder.copy(alpha = 0.8f),
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 6.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = studioMuted, fontSize = 10.sp, letterSpacing = 0.2.sp)
        Spacer(Modifier.height(6.dp))
        Text(value, color = if (ready) success else studioInk, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** 按可用宽度计算预览宽度；twoPane 时按宽屏区间取值 */
fun previewWidthFor(maxWidth: Dp, twoPane: Boolean = false): Dp = when {
    // Wide screens or twoPane use 34% of the width, clamped to 380–460dp. For example, 1200dp
    // gives 408dp, and twoPane at 700dp gives 238dp, raised to 380dp. Because of the clamps, the
    // result can be wider than maxWidth.
    maxWidth >= 900.dp || twoPane -> (maxWidth * 0.34f).coerceIn(380.dp, 460.dp)
    // Medium widths take 45%, so 700dp gives 315dp, raised to 320dp. Narrow widths take 72%, so
    // 400dp gives 288dp and 300dp gives 216dp, raised to 240dp.
    maxWidth >= 600.dp -> (maxWidth * 0.45f).coerceIn(320.dp, 420.dp)
    else -> (maxWidth * 0.72f).coerceIn(240.dp, 360.dp)
}

/**
 * A ready-made white 20dp gear icon. Its type matches BrandTopBar's trailing slot.
 */
internal val settingsIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Settings,
            contentDescription = "设置",
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
    }
