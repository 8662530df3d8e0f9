package com.sylelio.koubo.ui.settings

import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylelio.koubo.R
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.update.UpdateController
import com.sylelio.koubo.update.UpdateUiState

/**
 * 「我的」：称呼与手机号，以及各设置入口和退出登录。
 */
@Composable
fun SettingsScreen(
    store: DemoStore,
    updater: UpdateController,
    onBack: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenAssets: () -> Unit,
    onOpenSetup: () -> Unit,
    onOpenPortraitManage: () -> Unit,
    onOpenVoiceManage: () -> Unit,
    onOpenInvite: () -> Unit,
    onOpenVersion: () -> Unit,
    onOpenAbout: () -> Unit,
    onLogout: () -> Unit,
) {
    SettingsPage("我的", { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } }) {
        SettingsCard {
            Text(store.displayName.ifBlank { "未设置称呼" }, color = studioInk, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(store.maskPhone().ifBlank { "未绑定" }, color = studioMuted, fontSize = 13.sp)
        }
        SettingsCard {
            SettingsEntry("个人信息", onOpenProfile)
            SettingsEntry("我的资产", onOpenAssets)
            SettingsEntry("素材资料", onOpenSetup)
            SettingsEntry("形象管理", onOpenPortraitManage)
            SettingsEntry("声音管理", onOpenVoiceManage)
        }
        SettingsCard {
            SettingsEntry("邀请好友", onOpenInvite)
            SettingsEntry("版本更新", onOpenVersion, "v${updater.localVersionName()}")
            SettingsEntry("关于", onOpenAbout)
        }
        TextButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
            Text("退出登录", color = danger, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * 邀请好友：一句邀请文案，经系统分享面板发给好友。
 */
@Composable
fun InviteScreen(store: DemoStore, onBack: () -> Unit) {
    val context = LocalContext.current
    val text = "${store.displayName} 邀请你一起用「${stringResource(R.string.app_name_full)}」做口播视频。"
    SettingsPage("邀请好友", { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } }) {
        SettingsCard { Text(text, color = studioInk, fontSize = 15.sp) }
        OutlinedButton(
            onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                context.startActivity(Intent.createChooser(send, "分享给好友"))
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("分享给好友")
        }
    }
}

/**
 * 版本：当前安装的版本与手动「检查更新」；结果由 MainActivity 里的 UpdateDialog 弹出。
 */
@Composable
fun VersionScreen(updater: UpdateController, onBack: () -> Unit) {
    val checking = updater.state is UpdateUiState.Checking
    SettingsPage("版本更新", { VersionBackButtonContent(onBack)() }) {
        SettingsCard {
            Text("当前版本", color = studioMuted, fontSize = 12.sp)
            Text("v${updater.localVersionName()}", color = studioInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        }
        OutlinedButton(
            onClick = { updater.checkForUpdate(manual = true) },
            enabled = !checking,
            modifier = Modifier.fillMaxWidth(),
        ) {
            with(VersionCheckLabel(checking)) { invoke() }
        }
    }
}

@Composable
fun AboutScreen(updater: UpdateController, onBack: () -> Unit) {
    SettingsPage("关于", { AboutBackButtonContent(onBack)() }) {
        SettingsCard(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painterResource(R.drawable.koubo_avatar),
                contentDescription = null,
                modifier = Modifier.size(72.dp).clip(CircleShape),
            )
            Text(stringResource(R.string.app_name_full), color = studioInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("版本 v${updater.localVersionName()}", color = studioMuted, fontSize = 13.sp)
            Text(stringResource(R.string.company_line), color = studioMuted, fontSize = 12.sp)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingsPage(title: String, navigationIcon: @Composable () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = shellStone,
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = navigationIcon,
                colors = TopAppBarDefaults.topAppBarColors(containerColor = shellStone),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            content = content,
        )
    }
}

@Composable
private fun SettingsCard(horizontalAlignment: Alignment.Horizontal = Alignment.Start, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = horizontalAlignment,
        content = content,
    )
}

@Composable
private fun SettingsEntry(title: String, onClick: () -> Unit, trailing: String = "") {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = studioInk, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(trailing, color = studioMuted, fontSize = 13.sp)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = studioMuted)
    }
}
