/*
 * Three suspending steps each animate a caller-owned Animatable to 1f and return once that
 * animation ends.
 */
package com.sylelio.koubo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

suspend fun fadeOverlay(overlayAlpha: Animatable<Float, AnimationVector1D>) {
    overlayAlpha.animateTo(1f, tween(200))
}

suspend fun scaleCheck(checkScale: Animatable<Float, AnimationVector1D>) {
    // Uses a bouncy spring rather than a fixed duration, so the scale can overshoot 1f before
    // settling.
    checkScale.animateTo(
        1f,
        spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessMedium),
    )
}

suspend fun expandBurst(burst: Animatable<Float, AnimationVector1D>) {
    burst.animateTo(1f, tween(800))
}
