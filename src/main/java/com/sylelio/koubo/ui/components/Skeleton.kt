/*
 * Draws animated loading placeholders for three screens. SkeletonBone clips a shape and fills it
 * with a diagonal gradient whose position comes from an infinite transition, or with a flat colour
 * when the system animator scale is zero. The three screen skeletons only arrange bones in columns
 * and rows to roughly match the finished layout. Each bone owns its own transition, and no state
 * is shared between them. Each screen column sets a content description, so accessibility services
 * announce the loading state.
 */
package com.sylelio.koubo.ui.components

import android.provider.Settings
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioBorder

/** 骨架屏占位的底色与高光。 */
private val BoneBase = Color(0xFFE8EEF2)
/**
 * The highlight is partly transparent white, so at the middle of the band a little of the parent
 * background shows through.
 */
private val BoneHighlight = Color(0xCCFFFFFF)

@Composable
fun SkeletonBone(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(8.dp),
) {
    // The scale is read on each recomposition rather than observed, so a changed setting applies
    // only when the bone recomposes. A missing setting falls back to 1f, which keeps the shimmer
    // on.
    val context = LocalContext.current
    // 系统动画缩放关闭时不播放流光
    val reduceMotion = !(
        Settings.Global.getFloat(
            context.contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) > 0f
        )
    // The transition is created even when the shimmer is off, so this composable makes the same
    // calls on both branches.
    val transition = rememberInfiniteTransition(label = "sk")
    // Shift moves linearly from -1 to 2 over 1350 ms and then jumps back. At -1 the gradient runs
    // from x=-400 to (-120,180) px, and at 2 from x=800 to (1080,180) px, so the bright band
    // sweeps from left of the bone to far right.
    val shift by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1350, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "sk-shift",
    )
    // Two equal stops give a solid BoneBase fill with no movement.
    val brush = if (reduceMotion) {
        Brush.linearGradient(
            colors = listOf(BoneBase, BoneBase),
        )
    } else {
        // The offsets are in pixels of the drawn area. Outside the start–end segment the default
        // clamp repeats the end colours, which are both BoneBase.
        Brush.linearGradient(
            colors = listOf(BoneBase, BoneHighlight, BoneBase),
            start = Offset(shift * 400f, 0f),
            end = Offset(shift * 400f + 280f, 180f),
        )
    }
    // Clipping before the background keeps the gradient inside the rounded shape.
    Box(
        modifier = modifier
            .clip(shape)
            .background(brush),
    )
}

/** 应用启动骨架：仿 Tab 页首屏。 */
@Composable
fun AppBootstrapSkeleton(modifier: Modifier = Modifier) {
    // The background comes before statusBarsPadding, so paper also fills the area under the status
    // bar.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
            .semantics { contentDescription = "页面加载中" },
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SkeletonBone(Modifier.width(88.dp).height(22.dp))
            // A 999.dp radius is larger than half of the 28.dp height, so it is clamped and gives
            // a pill shape.
            SkeletonBone(Modifier.width(96.dp).height(28.dp), shape = RoundedCornerShape(999.dp))
        }
        SkeletonBone(Modifier.width(160.dp).height(22.dp))
        SkeletonBone(Modifier.fillMaxWidth(0.72f).height(12.dp))
        SkeletonBone(Modifier.fillMaxWidth(0.42f).height(12.dp))
        Spacer(Modifier.height(4.dp))
        // Three full-width 112.dp cards stand in for the content blocks.
        repeat(3) {
            SkeletonBone(
                Modifier
                    .fillMaxWidth()
                    .height(112.dp),
                shape = RoundedCornerShape(12.dp),
            )
        }
        // The weight takes all remaining height and pushes the icon row to the bottom. The 14.dp
        // spacing still applies on both sides of it.
        Spacer(Modifier.weight(1f))
        Row(
            Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.Top,
        ) {
            // Four icon-plus-label pairs, spread evenly, stand in for a bottom tab bar.
            repeat(4) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    SkeletonBone(Modifier.size(28.dp), shape = RoundedCornerShape(8.dp))
                    Spacer(Modifier.height(6.dp))
                    SkeletonBone(Modifier.width(36.dp).height(8.dp))
                }
            }
        }
    }
}

/** 制作页工作台骨架。 */
@Composable
fun ProduceBenchSkeleton(modifier: Modifier = Modifier) {
    // Unlike the bootstrap skeleton, this screen has no status bar padding and applies 16.dp on
    // all sides.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(paper)
            .padding(16.dp)
            .semantics { contentDescription = "制作页加载中" },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SkeletonBone(Modifier.width(140.dp).height(16.dp))
        repeat(4) {
            SkeletonBone(
                Modifier.fillMaxWidth().height(56.dp),
                shape = RoundedCornerShape(10.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Box(
            Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // With width 200.dp and a 9:16 ratio, the height is 200 × 16 / 9 ≈ 355.6.dp, a
            // portrait preview frame.
            SkeletonBone(
                Modifier.width(200.dp).aspectRatio(9f / 16f),
                shape = RoundedCornerShape(28.dp),
            )
        }
        SkeletonBone(Modifier.fillMaxWidth(0.5f).height(14.dp))
        SkeletonBone(Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp))
        // A static 1.dp divider in the border colour, not a shimmering bone.
        Box(Modifier.fillMaxWidth().height(1.dp).background(studioBorder))
    }
}

/** 任务列表页骨架。 */
@Composable
fun JobsListSkeleton(
    modifier: Modifier = Modifier,
    count: Int = 3,
    itemHeight: Dp = 180.dp,
) {
    // No background is set, so the parent's colour shows behind the bones. With count 0 or below,
    // repeat draws no cards and only the two header bones remain. The defaults give three 180.dp
    // cards, or 540.dp plus spacing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(16.dp)
            .semantics { contentDescription = "任务列表加载中" },
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        SkeletonBone(Modifier.width(96.dp).height(22.dp))
        SkeletonBone(Modifier.fillMaxWidth(0.45f).height(12.dp))
        repeat(count) {
            SkeletonBone(
                Modifier
                    .fillMaxWidth()
                    .height(itemHeight),
                shape = RoundedCornerShape(12.dp),
            )
        }
    }
}
