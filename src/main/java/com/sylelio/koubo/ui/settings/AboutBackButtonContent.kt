package com.sylelio.koubo.ui.settings

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * 关于页返回按钮内容。
 */
private class AboutBackButtonContent(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // Only onBack varies; every instance shares one icon lambda.
        IconButton(onClick = onBack, content = `ComposableSingletons$SettingsScreensKt`.lambda_5)
    }
}
