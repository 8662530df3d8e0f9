/*
 * Holds an onBack callback and draws it as a back-arrow icon button whenever the instance is
 * invoked from composable code.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 版本页返回按钮内容。
 */
internal class VersionBackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // A tap calls onBack directly, with no state kept here.
        IconButton(onClick = onBack, content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") })
    }
}
