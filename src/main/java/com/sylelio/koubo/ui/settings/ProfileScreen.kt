/*
 * Shows a profile screen with a read-only card for the masked phone number and an editable card
 * for the display name. On entry it refreshes the profile through the store and copies the store's
 * display name into local state, so the text field edits only that local copy until the user
 * saves. Saving trims the name, rejects blank input with a toast, and calls the store's save in a
 * coroutine from the composition scope. A saving flag disables the button and changes its label
 * until that call ends.
 */
package com.sylelio.koubo.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted

import kotlinx.coroutines.launch

/**
 * 个人信息：仅「称呼」可编辑并保存；手机号/账号与安全只读展示。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(store: DemoStore, onBack: () -> Unit) {
    // Coroutines launched here are cancelled when the screen leaves composition, so a save still
    // in flight stops on back navigation.
    val scope = rememberCoroutineScope()
    // Seeded once from the store; remember keeps the edited text across recompositions, and later
    // store changes reach it only through the refresh below.
    var name by remember { mutableStateOf(store.displayName) }
    var saving by remember { mutableStateOf(false) }
    // 进入时刷新一次拿最新称呼
    LaunchedEffect(Unit) {
        // runCatching absorbs any refresh failure, so the next line still runs and falls back to
        // whatever name the store already holds.
        runCatching { store.refreshProfile() }
        // Runs after the refresh completes, so any text typed before then is replaced by the
        // store's name.
        name = store.displayName
    }
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        containerColor = shellStone,
        topBar = {
            TopAppBar(
                title = { Text("个人信息") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = shellStone),
            )
        },
    ) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // 账号与安全(只读)
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("账号与安全", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("手机号", color = studioMuted, fontSize = 12.sp)
                // An empty or whitespace-only masked number shows the unbound placeholder instead.
                Text(store.maskPhone().ifBlank { "未绑定" }, color = studioInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Text("用于登录与短信验证，不可在此修改。", color = studioMuted, fontSize = 12.sp)
            }

            // 称呼(可编辑)
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(paper).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text("称呼", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // An edit that would exceed 32 characters is rejected whole, not truncated. For
                // example, pasting 40 characters into an empty field leaves it empty.
                OutlinedTextField(
                    value = name,
                    onValueChange = { if (it.length <= 32) name = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("称呼") },
                    supportingText = { Text("用于偏好与智能体,非登录账号") },
                    singleLine = true,
                )
                // The check is made on the trimmed text, so a name of only spaces is rejected. The
                // trimmed value is what gets saved, while the field keeps showing the untrimmed
                // text.
                TealButton(
                    text = if (saving) "保存中…" else "保存",
                    onClick = {
                        val trimmed = name.trim()
                        if (trimmed.isBlank()) { store.showToast("请填写称呼"); return@TealButton }
                        if (!saving) {
                            // Set before launching so a second tap is ignored even before
                            // recomposition disables the button.
                            saving = true
                            scope.launch {
                                // finally clears the flag whether the save returns, throws, or is
                                // cancelled, so the button cannot stay stuck in its saving state.
                                try { store.saveBasicInfo(trimmed) } finally { saving = false }
                            }
                        }
                    },
                    enabled = !saving,
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // Adds space below the last card inside the scrolling column.
            Spacer(Modifier.height(24.dp))
        }
    }
}
