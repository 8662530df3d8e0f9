/*
 * Shows the user's portraits and reference-audio status from a DemoStore, refreshing both when the
 * screen first appears and again on pull-to-refresh. The screen owns the playback state, a playing
 * flag and a nullable MediaPlayer. It hands both, with its coroutine scope, down to the list,
 * whose play button passes them to toggleReferenceAudio and PlayStopIcon. Keeping that state at
 * screen level lets one DisposableEffect release the player when the screen leaves composition.
 */
package com.sylelio.koubo.ui.settings

import android.media.MediaPlayer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.AuthAsyncImage
import com.sylelio.koubo.ui.components.KouboPullRefreshBox
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileAssetsScreen(store: DemoStore, onBack: () -> Unit) {
    // Remembered here rather than in the list so the dispose step below reaches the same player
    // that the play button sets.
    val playing = remember { mutableStateOf(false) }
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Runs once when the screen enters composition. Each refresh has its own runCatching, so a
    // failed portrait refresh still lets the profile refresh run, and neither failure is shown to
    // the user.
    LaunchedEffect(Unit) {
        runCatching { store.refreshPortraits() }
        runCatching { store.refreshProfile() }
    }
    // Releasing and then clearing the player when the screen leaves stops any playback and leaves
    // no reference to a released MediaPlayer for later code to touch.
    DisposableEffect(Unit) {
        onDispose {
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
                    // Both refreshes share one block, so if refreshPortraits throws,
                    // refreshProfile is skipped and a single toast reports the failure.
                    runCatching {
                        store.refreshPortraits()
                        store.refreshProfile()
                    }.onFailure {
                        // Leaving the screen cancels the refresh, which is not a failure to show.
                        if (it is CancellationException) throw it
                        // A throwable with a null message shows the fallback text after the
                        // prefix.
                        store.showToast("刷新失败: ${it.message ?: "请重试"}")
                    }
                    // Other failures are caught, so this clears the spinner.
                    refreshing.value = false
                }
            },
            modifier = Modifier.fillMaxSize().padding(inner),
        ) {
            // The screen's scope is passed down, so coroutines launched from the list are
            // cancelled together with this screen.
            ProfileAssetsList(store, scope, playing, player)
        }
    }
}

/** 资产列表：形象（标出默认）与参考音频（可试听/停止）。 */
@Composable
private fun ProfileAssetsList(
    store: DemoStore,
    scope: CoroutineScope,
    playing: MutableState<Boolean>,
    player: MutableState<MediaPlayer?>,
) {
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item { Text("形象", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        // Keying rows by id keeps each row tied to its portrait across refreshes; ids must be
        // unique, since LazyColumn rejects duplicate keys.
        items(store.portraits, key = { it.id }) { p ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AuthAsyncImage(p.url, contentDescription = p.name, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(10.dp)))
                // The weight takes the leftover width, which pushes the default label to the row's
                // end.
                Text(p.name, color = studioInk, fontSize = 14.sp, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
                // Only portraits whose active flag is true get the label; several rows show it if
                // the store marks several portraits active.
                if (p.active) Text("默认", color = studioTeal, fontSize = 12.sp)
            }
        }
        item {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("声音", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    Text(if (store.hasRefAudio) "已上传参考音频" else "未上传参考音频", color = studioMuted, fontSize = 12.sp)
                }
                // With no reference audio the button is disabled, so toggleReferenceAudio is never
                // called in that state.
                IconButton(
                    onClick = { toggleReferenceAudio(store, scope, playing, player) },
                    enabled = store.hasRefAudio,
                ) { PlayStopIcon(playing) }
            }
        }
    }
}
