package com.sylelio.koubo.ui.settings

import android.media.MediaPlayer

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.theme.shellStone

import kotlinx.coroutines.launch

@Composable
fun ProfileAssetsScreen(store: DemoStore, onBack: () -> Unit) {
    // Playback state lives here so the list can share it and disposal can release it.
    val playing = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Each refresh is wrapped separately, so a failing portrait refresh still lets the profile
        // refresh run. Failures on first load are silent.
        runCatching { store.refreshPortraits() }
        runCatching { store.refreshProfile() }
    }
    DisposableEffect(Unit) {
        onDispose {
            // The player is released when the screen leaves composition, so audio started from the
            // list stops.
            player.value?.release()
            player.value = null
        }
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("我的资产") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = shellStone),
            )
        },
        containerColor = shellStone,
    ) { inner ->
        KouboPullRefreshBox(
            refreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    refreshing.value = true
                    // Unlike the first load, one failure here skips the rest and shows a single
                    // toast.
                    runCatching {
                        store.refreshPortraits()
                        store.refreshProfile()
                    }.onFailure {
                        store.showToast("刷新失败: ${it.message ?: "请重试"}")
                    }
                    // runCatching keeps failures from escaping, so this always clears the spinner.
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            profileAssetsList(store, scope, playing, player)
        }
    }
}
