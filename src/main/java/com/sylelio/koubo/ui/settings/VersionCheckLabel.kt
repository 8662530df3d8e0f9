/*
 * Renders the wording of a check-for-updates button, chosen by the checking flag given at
 * construction.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.sylelio.koubo.ui.theme.ShellPrimary

/**
 * 「检查更新」按钮标签：检查进行中时显示「检查中…」。
 */
internal class VersionCheckLabel(private val checking: Boolean) {
    /**
     * As a RowScope extension it can only be invoked inside row content, such as a button body.
     */
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (checking) "检查中…" else "检查更新",
            color = ShellPrimary, fontWeight = FontWeight.SemiBold,
        )
    }
}
