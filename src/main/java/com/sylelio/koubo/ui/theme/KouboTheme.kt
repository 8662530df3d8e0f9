/*
 * Defines the app's color constants and two light Material color schemes; KouboTheme picks a
 * scheme by its shell flag and applies it with adjusted text styles. Composables inside content
 * read these through MaterialTheme, while other code can use the constants directly.
 */
package com.sylelio.koubo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

val ShellPrimary = Color(0xFF2F9EDE)
val ShellPrimaryDark = Color(0xFF1F80C4)
val ShellStone = Color(0xFFF0F2F7)
val ShellInk = Color(0xFF2D3436)
val ShellMute = Color(0xFF8B93A7)

/**
 * Changing a Shell color does not update the Studio constant that shares its value.
 */
val StudioBg = Color(0xFFF3F7F9)              // 灰白
val StudioTeal = Color(0xFF2F9EDE)            // 值同 ShellPrimary
val StudioTealDark = Color(0xFF1F80C4)        // 值同 ShellPrimaryDark
val StudioTealSoft = Color(0xFFE6F3FD)
val StudioNavy = Color(0xFF245F8F)
val StudioInk = Color(0xFF0F172A)
val StudioText = Color(0xFF64748B)
val StudioMuted = Color(0xFF64748B)
val StudioBorder = Color(0xFFE2E8F0)
val Paper = Color(0xFFFFFFFF)

val Success = Color(0xFF059669); val SuccessBg = Color(0xFFECFDF5)
val Warn = Color(0xFFB45309);    val WarnBg = Color(0xFFFFFBEB)
val Danger = Color(0xFFB91C1C);  val DangerBg = Color(0xFFFEF2F2)
val LogBg = Color(0xFF0F172A)

private val studioScheme = lightColorScheme(
    primary = StudioTeal, onPrimary = Color.White,
    secondary = ShellPrimary, onSecondary = Color.White,
    background = StudioBg, onBackground = StudioInk,
    surface = Paper, onSurface = StudioInk,
    error = Danger, outline = StudioBorder,
)

/**
 * Unlike the studio scheme, the background is the brand blue with white on it, and no secondary
 * colors are set, so Material defaults fill those roles.
 */
private val shellScheme = lightColorScheme(
    primary = ShellPrimary, onPrimary = Color.White,
    background = ShellPrimary,
    onBackground = Color.White,
    surface = Paper, onSurface = ShellInk,
    error = Danger, outline = StudioBorder,
)

@Composable
fun KouboTheme(shell: Boolean = false, content: @Composable () -> Unit) {
    // shell defaults to false, so callers that pass nothing get the studio scheme.
    val scheme = if (shell) shellScheme else studioScheme
    MaterialTheme(
        colorScheme = scheme,
        typography = MaterialTheme.typography.copy(
            titleLarge = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.Bold, fontSize = 22.sp, color = StudioInk),
            titleMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, color = StudioInk),
            bodyMedium = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 14.sp, color = StudioText),
            labelSmall = TextStyle(fontFamily = FontFamily.SansSerif, fontSize = 11.sp, color = StudioMuted),
        ),
        content = content,
    )
}
