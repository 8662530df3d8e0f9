package com.sylelio.koubo.ui.settings

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 形象管理：两列网格，可设为默认、删除（先确认）、从相册选图上传。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PortraitManageScreen(store: DemoStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val busy = remember { mutableStateOf(false) }
    val refreshing = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    val pendingDeleteId = remember { mutableStateOf<String?>(null) }
    val pendingUri = remember { mutableStateOf<Uri?>(null) }
    val pendingName = remember { mutableStateOf("") }
    val showUploadDialog = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        PortraitUriCallback(scope, store, busy, context, pendingUri, pendingName, showUploadDialog, uploading),
    )
    LaunchedEffect(Unit) { refreshPortraitsWithFeedback(store, refreshing) }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = shellStone,
        topBar = {
            TopAppBar(
                title = { Text("形象管理") },
                navigationIcon = { ManageScreensBackButton(onBack)() },
                actions = {
                    with(ManageScreensTopBarProgress(refreshing, uploading)) { invoke() }
                    IconButton(onClick = { scope.launch { refreshPortraitsWithFeedback(store, refreshing) } }, enabled = !refreshing.value) {
                        Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                    }
                    IconButton(onClick = { picker.launch("image/*") }, enabled = !busy.value) {
                        Icon(Icons.Filled.Add, contentDescription = "上传形象")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = shellStone),
            )
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad).padding(horizontal = 18.dp, vertical = 16.dp)) {
            PortraitGridContent(store, scope, busy, pendingDeleteId)()
        }
    }
    pendingDeleteId.value?.let { id ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) pendingDeleteId.value = null },
            title = { Text("删除形象") },
            text = { Text("删除后无法恢复，确定删除吗？") },
            confirmButton = {
                TextButton(onClick = { scope.launch { deletePortrait(store, id, busy, pendingDeleteId) } }, enabled = !busy.value) {
                    Text("确认删除", color = danger)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteId.value = null }, enabled = !busy.value) { Text("取消") }
            },
        )
    }
    if (showUploadDialog.value) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("上传形象") },
            text = { Text(pendingName.value) },
            confirmButton = { UploadConfirmButton(scope, context, store, busy, pendingUri, uploading, showUploadDialog, pendingName)() },
            dismissButton = { CancelUploadButton(busy, showUploadDialog, pendingUri)() },
        )
    }
}

@Composable
internal fun PortraitManageCard(
    name: String,
    url: String,
    active: Boolean,
    busy: Boolean,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        AuthAsyncImage(url, contentDescription = name, modifier = Modifier.fillMaxWidth().aspectRatio(3f / 4f).clip(RoundedCornerShape(12.dp)))
        Text(name, color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (active) {
                Text("默认", color = studioTeal, fontSize = 13.sp, modifier = Modifier.weight(1f))
            } else {
                TextButton(onClick = onActivate, enabled = !busy, modifier = Modifier.weight(1f)) { Text("设为默认") }
            }
            TextButton(onClick = onDelete, enabled = !busy) { Text("删除", color = danger) }
        }
    }
}

/** 选图后记下图片与文件名，弹出确认上传框；取消选择（null）或忙时不动。 */
internal fun onPortraitUriPicked(
    @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    @Suppress("UNUSED_PARAMETER") store: DemoStore,
    busy: MutableState<Boolean>,
    context: Context,
    pendingUri: MutableState<Uri?>,
    pendingName: MutableState<String>,
    showUploadDialog: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") uploading: MutableState<Boolean>,
    uri: Uri?,
) {
    if (uri == null || busy.value) return
    pendingUri.value = uri
    pendingName.value = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
        ?: uri.lastPathSegment.orEmpty()
    showUploadDialog.value = true
}

/** 确认上传：拷到缓存文件后上传，成功后刷新列表并关闭对话框。 */
internal fun doUpload(
    scope: CoroutineScope,
    pendingUri: MutableState<Uri?>,
    context: Context,
    store: DemoStore,
    busy: MutableState<Boolean>,
    uploading: MutableState<Boolean>,
    showUploadDialog: MutableState<Boolean>,
    pendingName: MutableState<String>,
) {
    val uri = pendingUri.value ?: return
    scope.launch {
        busy.value = true
        uploading.value = true
        try {
            val file = File(context.cacheDir, pendingName.value.ifBlank { "portrait.jpg" })
            copyUriToFile(context, uri, file) ?: error("无法读取图片")
            uploadPortrait(store, file)
            store.refreshPortraits()
            store.showToast("已上传")
            showUploadDialog.value = false
            pendingUri.value = null
        } catch (e: Exception) {
            store.showToast("上传失败: ${e.message}")
        } finally {
            busy.value = false
            uploading.value = false
        }
    }
}

/**
 * 声音管理：试听/停止参考音频，上传新录音，删除。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceManageScreen(store: DemoStore, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val playing = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { runCatching { store.refreshProfile() } }
    DisposableEffect(Unit) { PlayerDisposeResult(player) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        scope.launch {
            busy.value = true
            try {
                val file = File(context.cacheDir, "voice_upload.m4a")
                copyUriToFile(context, uri, file) ?: error("无法读取音频")
                store.uploadVoiceFile(file, store.refText)
                store.showToast("已上传")
            } catch (e: Exception) {
                store.showToast("上传失败: ${e.message}")
            } finally {
                busy.value = false
            }
        }
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = shellStone,
        topBar = {
            TopAppBar(
                title = { Text("声音管理") },
                navigationIcon = { VoiceBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = shellStone),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("参考音频", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Text(if (store.hasRefAudio) "已上传" else "未上传", color = studioMuted, fontSize = 12.sp)
                    }
                    IconButton(
                        onClick = { toggleReferenceAudio(store, scope, playing, player) },
                        enabled = store.hasRefAudio,
                    ) { PlayStopIcon(playing) }
                }
                if (store.refText.isNotBlank()) Text(store.refText, color = studioMuted, fontSize = 13.sp)
            }
            TealButton(text = "上传新录音", onClick = { picker.launch("audio/*") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth())
            GhostButton(
                text = "删除声音",
                onClick = {
                    scope.launch {
                        busy.value = true
                        try {
                            store.deleteVoice()
                            store.showToast("已删除")
                        } catch (e: Exception) {
                            store.showToast("删除失败: ${e.message}")
                        } finally {
                            busy.value = false
                        }
                    }
                },
                enabled = !busy.value && store.hasRefAudio,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
