package com.sylelio.koubo.ui.theme

// In their own file (JVM class ColorAliasesKt), so getStudioBg() etc. don't clash with KouboTheme.kt's StudioBg.
// 代码里多用小写名读取同一组颜色
val shellPrimary get() = ShellPrimary; val shellStone get() = ShellStone; val shellMute get() = ShellMute
val studioBg get() = StudioBg; val studioTeal get() = StudioTeal; val studioTealDark get() = StudioTealDark
val studioTealSoft get() = StudioTealSoft; val studioNavy get() = StudioNavy; val studioInk get() = StudioInk
val studioText get() = StudioText; val studioMuted get() = StudioMuted; val studioBorder get() = StudioBorder
val paper get() = Paper; val success get() = Success; val successBg get() = SuccessBg; val warn get() = Warn
val warnBg get() = WarnBg; val danger get() = Danger; val dangerBg get() = DangerBg
