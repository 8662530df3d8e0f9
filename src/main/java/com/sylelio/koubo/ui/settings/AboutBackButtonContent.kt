/*
 * Wraps a back-arrow icon button as a callable composable; invoking the instance renders it, and
 * each tap calls onBack.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 关于页返回按钮内容。
 */
internal class AboutBackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The content description gives screen readers a spoken label for the icon.
        IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") })
    }
}
