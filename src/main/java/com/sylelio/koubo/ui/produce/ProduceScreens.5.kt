package com.sylelio.koubo.ui.produce

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.LaunchedEffect
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.components.GhostButton
import com.sylelio.koubo.ui.components.TealButton
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellStone
import com.sylelio.koubo.ui.theme.studioBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.ui.theme.studioTeal
import com.sylelio.koubo.ui.theme.studioTealSoft
import kotlinx.coroutines.launch

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ProduceScriptStep(store: DemoStore, onNext: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded from the store on first composition. The effect below re-reads the store and replaces
    // this value only when the stored body is non-blank.
    var body by remember { mutableStateOf(store.body) }
    var instruction by remember { mutableStateOf("") }
    var draft by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Counts every character except whitespace, so "你好 世界\n" gives 4.
    val est = Regex("""\s""").replace(body, "").length
    val bodyScroll = rememberScrollState()
    val draftScroll = rememberScrollState()
    // Unit as the key makes this run once each time the step enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Reset tap-to-edit segments and revision browsing, then pick up the stored body.
        store.clearSegments()
        store.browseRev(null)
        if (store.body.isNotBlank()) body = store.body
    }
    // When the keyboard is open, hide the headers and the Next button and tighten the
    // padding so the editor and the instruction field have room.
    val imeVisible = WindowInsets.isImeVisible
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(studioBg)
            .imePadding(),
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = if (imeVisible) 8.dp else 12.dp),
        ) {
            // While the keyboard is up, only the editor sheet remains in this column, and it takes
            // all of the weighted space.
            if (!imeVisible) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("正文预览", color = studioInk, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text("$est 字 · 约 ${store.estSeconds(body)} 秒", color = studioMuted, fontSize = 12.sp)
                }
                Spacer(Modifier.height(10.dp))
            }
            // Teleprompter preview: an editable BasicTextField on a paper "sheet".
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(paper)
                    .border(1.dp, studioBorder, RoundedCornerShape(16.dp))
                    .padding(16.dp),
            ) {
                BasicTextField(
                    value = body,
                    onValueChange = { body = it; store.setBody(it) },
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(bodyScroll),
                    textStyle = TextStyle(color = studioInk, fontSize = 16.sp, lineHeight = 26.sp),
                    cursorBrush = SolidColor(studioTeal),
                    decorationBox = { inner ->
                        Box(modifier = Modifier.fillMaxSize()) {
                            // The hint is drawn before inner(), so the cursor paints over it. It
                            // disappears once the body has any non-whitespace character.
                            if (body.isBlank()) Text(
                                "写成口语口播稿，或在下方用指令起草…",
                                color = studioMuted, fontSize = 15.sp, lineHeight = 24.sp,
                            )
                            inner()
                        }
                    },
                )
            }
        }
        // Bottom panel on its own (hairline divider, paper).
        // Instruction chips generate a draft from the body in one tap.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(studioBorder))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(paper)
                .padding(horizontal = 16.dp, vertical = if (imeVisible) 8.dp else 12.dp),
        ) {
            if (!imeVisible) {
                Text("指令", color = studioMuted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for ((label, cmd) in assistChips) {
                    Text(
                        text = label,
                        color = studioInk,
                        fontSize = 12.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (busy) shellStone.copy(alpha = 0.6f) else shellStone)
                            .clickable(enabled = !busy) {
                                // busy is set inside the coroutine, so the chips are disabled only
                                // once it starts. The finally clears busy even if assist throws or
                                // the scope is cancelled, which keeps the chips and the
                                // instruction field from staying locked.
                                scope.launch {
                                    busy = true
                                    try {
                                        // Replaces any draft still on screen rather than adding to
                                        // it.
                                        draft = store.assist(body, cmd)
                                    } finally {
                                        busy = false
                                    }
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
            // A blank result from assist shows no panel. Setting draft to "" is how both buttons
            // dismiss it.
            if (draft.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                // Generated draft preview: capped height, scrolls its own content, and
                // shrinks while the keyboard is open.
                Text(
                    draft,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = if (imeVisible) 72.dp else 120.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(studioTealSoft)
                        .verticalScroll(draftScroll)
                        .padding(12.dp),
                    color = studioInk,
                    fontSize = 13.sp,
                    lineHeight = 20.sp,
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    GhostButton(
                        text = "忽略",
                        modifier = Modifier.weight(1f),
                        onClick = { draft = "" },
                    )
                    TealButton(
                        text = "采纳",
                        modifier = Modifier.weight(1f),
                        onClick = {
                            store.setBody(draft)
                            body = draft
                            draft = ""
                            // This replaces the teleprompter content in place.
                        },
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            OutlinedTextField(
                value = instruction,
                onValueChange = { instruction = it },
                enabled = !busy,
                placeholder = {
                    Text(
                        if (busy) "生成中…"
                        else "写想法或改稿指令…",
                    )
                },
                trailingIcon = {
                    IconButton(
                        enabled = !busy && instruction.isNotBlank(),
                        onClick = {
                            val cmd = instruction
                            scope.launch {
                                busy = true
                                try {
                                    draft = store.assist(body, cmd)
                                    // Runs only after assist returns. If it throws, the
                                    // instruction stays in the field for another try, and the
                                    // finally still re-enables input.
                                    instruction = ""
                                } finally {
                                    busy = false
                                }
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            )
            // The Next button is only reachable with the keyboard closed.
            if (!imeVisible) {
                Spacer(Modifier.height(10.dp))
                TealButton(
                    text = "下一步：制作",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        store.setBody(body)
                        onNext()
                    },
                )
            }
        }
    }
}
