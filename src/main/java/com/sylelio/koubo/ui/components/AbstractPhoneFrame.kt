/*
 * Draws a light-grey rounded phone body of a chosen width around a 9:16 screen, fills that screen
 * with the caller's content, and lays two small accent bars on top of it. The outer box sets the
 * chassis look and inset, and the inner box takes its height from whatever width remains after the
 * inset. Content is placed before the bars, so the bars always render above it.
 */
package com.sylelio.koubo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Generic phone chassis with a 9:16 screen. [content] fills the screen area.
 */
@Composable
fun AbstractPhoneFrame(
    modifier: Modifier = Modifier,
    width: Dp = 260.dp,
    content: @Composable BoxScope.() -> Unit,
) {
    // Modifier order matters: shadow comes before clip so the shadow is not cut away, background
    // comes after clip so its corners are rounded, and padding comes last so it insets the screen
    // inside the border. At the default 260dp width, 9dp on each side leaves 242dp for the screen.
    Box(
        modifier = modifier
            .width(width)
            // soft drop shadow
            .shadow(elevation = 10.dp, shape = RoundedCornerShape(28.dp), spotColor = Color(0x1A0F172A))
            .clip(RoundedCornerShape(28.dp))
            .background(Chassis)
            .border(1.dp, ChassisBorder, RoundedCornerShape(28.dp))
            .padding(horizontal = 9.dp, vertical = 10.dp),
    ) {
        // The aspect ratio sets the height from the width, so 242dp wide gives about 430dp tall
        // (242 × 16 / 9). The 20dp clip keeps content inside the screen's corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(9f / 16f)
                .clip(RoundedCornerShape(20.dp))
                .background(ScreenBg)
                .border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(20.dp)),
        ) {
            // The content gets the whole screen area and is drawn before the two bars declared
            // after it.
            Box(modifier = Modifier.fillMaxSize()) { content() }
            // pill-shaped accent notch + bottom bar hinting it's a phone
            Box(
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 8.dp).width(44.dp).height(4.dp)
                    .clip(RoundedCornerShape(999.dp)).background(Accent),
            )
            // A 999dp corner radius is far more than half the 3dp or 4dp bar height, so both bars
            // get fully round ends.
            Box(
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 6.dp).width(64.dp).height(3.dp)
                    .clip(RoundedCornerShape(999.dp)).background(Accent),
            )
        }
    }
}

/**
 * These colours are fixed and file-private, so the frame ignores the app theme.
 */
private val Chassis = Color(0xFFF4F6F8)
private val ChassisBorder = Color(0xFFD8DEE6)
private val Accent = Color(0xFFC5CED8)
private val ScreenBg = Color(0xFFEEF2F5)
