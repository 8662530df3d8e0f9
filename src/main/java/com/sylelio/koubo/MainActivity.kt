/*
 * Hosts the Compose UI and switches between a startup error screen and the normal app based on the
 * store's bootstrapError. It takes the DemoStore and UpdateController that KouboApp.onCreate
 * built, which Android runs before any activity is created. The error screen shows the raw details
 * in a scrollable monospace block and offers a retry that clears the error and reruns bootstrap.
 */
package com.sylelio.koubo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.UpdateDialog
import com.sylelio.koubo.ui.nav.KouboRoot
import com.sylelio.koubo.ui.theme.KouboTheme
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted

class MainActivity : ComponentActivity() {
    /**
     * Runs again whenever the activity is recreated, so setContent and checkForUpdate are both
     * repeated each time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException if the running Application is not KouboApp.
        val app = application as KouboApp
        val store = app.demoStore
        val updater = app.updater
        enableEdgeToEdge()
        setContent {
            KouboTheme {
                // Any recorded error, whether from bootstrap or from an uncaught coroutine caught
                // by KouboApp's handler, replaces the whole normal UI.
                val error = store.bootstrapError
                if (error != null) {
                    // The error is cleared before bootstrap() because KouboApp's handler records a
                    // failure only while bootstrapError is null, so a failure during the retry can
                    // be shown again.
                    BootstrapErrorScreen(details = error, onRetry = {
                        store.bootstrapError = null
                        store.bootstrap()
                    })
                } else {
                    // UpdateDialog lives only in this branch, so no update prompt covers the error
                    // screen.
                    KouboRoot(store = store, updater = updater)
                    // 强制更新时弹窗盖住所有页面
                    UpdateDialog(updater)
                }
            }
        }
        // 静默检查更新（间隔由 UpdateController 控制）
        updater.checkForUpdate()
    }
}

/**
 * 启动异常兜底屏。用户可以截图发回来定位真实根因。
 */
@Composable
private fun BootstrapErrorScreen(details: String, onRetry: () -> Unit) {
    // statusBarsPadding keeps the text clear of the status bar under edge-to-edge drawing, and
    // verticalScroll lets long stack traces be read in full.
    Column(
        Modifier.fillMaxSize().background(paper).statusBarsPadding().padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("启动异常", color = danger, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "App 遇到了真实异常，以下是详细信息（请截图反馈以便定位根因）：",
            color = studioMuted, fontSize = 13.sp,
        )
        Spacer(Modifier.height(4.dp))
        // 用等宽字体渲染，方便看代码堆栈
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(studioInk.copy(alpha = 0.04f))
                .padding(14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = details,
                color = studioInk,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 18.sp,
            )
        }
        // A 23dp corner radius is half of the 46dp height, which gives the button fully rounded
        // ends.
        OutlinedButton(onClick = onRetry, modifier = Modifier.fillMaxWidth().height(46.dp),
            shape = RoundedCornerShape(23.dp)) { Text("重试启动", fontWeight = FontWeight.SemiBold) }
    }
}
