/*
 * Renders the inside of a phone-shaped frame in one of three states, checked in order: the
 * finished video, a failure still, or an in-progress preview. The preview stacks, from bottom to
 * top, a background plate, the portrait, a tint, and a bottom panel with the percentage, the phase
 * text, optional queue details and a progress bar. The caller shares state through MutableState:
 * jobState supplies the job id and queue figures, and showCelebrationState switches an overlay on
 * the video.
 */
package com.sylelio.koubo.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.KouboInlineVideo
import com.sylelio.koubo.ui.theme.studioTeal

/** 手机画框内容：成片视频、失败提示，或生成中预览（背景 + 头像 + 进度条）。 */
@Composable
internal fun BoxScope.PhoneFrameContent(
    done: Boolean, resultUrl: String, failed: Boolean, plateAsset: String,
    context: Context, plateUrl: String, portrait: PortraitItem?, hasPreviewStill: Boolean,
    store: DemoStore, jobState: MutableState<DemoJob?>, showCelebrationState: MutableState<Boolean>,
    pct: Int, phaseText: String, queued: Boolean,
) {
    // Order matters here: when done is true but resultUrl is blank, the first branch is skipped,
    // so unless failed is set the progress preview is shown instead of the video.
    when {
        done && resultUrl.isNotBlank() -> {
            Box(Modifier.fillMaxSize()) {
                KouboInlineVideo(
                    resultUrl,
                    Modifier.fillMaxSize(),
                    jobState.value?.id,
                    false,
                    { store.showToast(it) },
                )
                // The celebration is placed after the video in the same Box, so it draws on top of
                // the playing video.
                if (showCelebrationState.value) {
                    SuccessCelebration(Modifier.fillMaxSize())
                }
            }
        }
        failed -> {
            GenFailStill("生成失败", "请返回文案后重新生成")
        }
        else -> {
            // A bundled asset path takes priority over plateUrl when both are set, and only the
            // asset image is drawn at 0.55 alpha.
            if (plateAsset.isNotBlank()) {
                val req = ImageRequest.Builder(context).data("file:///android_asset/$plateAsset").crossfade(true).build()
                AsyncImage(req, "背景", Modifier.fillMaxSize(), contentScale = ContentScale.Crop, alpha = 0.55f)
            } else if (plateUrl.isNotBlank()) {
                AuthAsyncImage(
                    plateUrl, contentDescription = "背景",
                    modifier = Modifier.fillMaxSize(),
                    scale = ContentScale.Crop,
                    alignment = Alignment.Center,
                )
            }
            // The portrait fills the whole frame, but Fit scaling with BottomCenter alignment
            // keeps it at its own aspect ratio, resting on the bottom edge.
            if (portrait != null) {
                AuthAsyncImage(
                    portrait.url, contentDescription = portrait.name,
                    modifier = Modifier.fillMaxSize().align(Alignment.BottomCenter),
                    scale = ContentScale.Fit,
                    alignment = Alignment.BottomCenter,
                )
            }
            // Without a preview still, the fill is fully opaque (alpha FF) and hides the plate and
            // portrait. With one, a translucent dark tint (alpha 0x66) dims them so the white text
            // stays readable.
            if (!hasPreviewStill) {
                Box(Modifier.fillMaxSize().background(Color(0xFFEFF6F1)))
            } else {
                Box(Modifier.fillMaxSize().background(Color(0x660B1610)))
            }
            // The gradient goes from transparent to near-opaque dark at the bottom edge, so the
            // text sits on a dark area whatever image lies underneath.
            Box(
                Modifier
                    .fillMaxWidth()
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color(0xEB0B1610))))
                    .padding(horizontal = 16.dp, vertical = 18.dp)
            ) {
                Column {
                    Text("$pct%", color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp)
                    Spacer(Modifier.height(2.dp))
                    Text(
                        phaseText,
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
                    // 排队状态：显示前面还有几条 + 预计等待时间
                    if (queued && jobState.value != null) {
                        val j = jobState.value!!
                        val ahead = j.queueAhead
                        val eta = j.etaSec
                        // The ETA is split with integer division and remainder; for example, eta
                        // 135 shows as 2分15秒. When ahead is 0 the result is empty and the line is
                        // hidden, even if eta is positive.
                        val queueInfo = when {
                            ahead > 0 && eta > 0 -> "前面还有 $ahead 条 · 预计 ${eta / 60}分${eta % 60}秒"
                            ahead > 0 -> "前面还有 $ahead 条排队中"
                            else -> ""
                        }
                        if (queueInfo.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                queueInfo,
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 11.sp,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    // The track is a 3dp pill, because the 999dp corner radius rounds both ends
                    // fully.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(3.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(Color.White.copy(alpha = 0.28f)),
                    ) {
                        // The fill fraction is pct/100 clamped to between 0.04 and 1. So pct 37
                        // gives 0.37, pct 0 still shows a 4% sliver, and values above 100 cap at
                        // full width.
                        Box(
                            Modifier
                                .fillMaxWidth(fraction = (pct / 100f).coerceIn(0.04f, 1f))
                                .height(3.dp)
                                .clip(RoundedCornerShape(999.dp))
                                .background(studioTeal),
                        )
                    }
                }
            }
        }
    }
}
