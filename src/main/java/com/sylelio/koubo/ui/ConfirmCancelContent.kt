/*
 * Builds the cancel-confirmation dialog body and, when the user confirms, starts the cancellation
 * work in a coroutine. The composable only reads and writes the caller's MutableState holders:
 * both dismiss buttons clear confirmCancel, while the confirm button goes through onConfirm.
 * onConfirm takes the current job's id, clears confirmCancel, then launches a ConfirmCancelLaunch
 * built from the store, that id, the polling state and the job state. The queued flag only
 * switches the title and explanation text between the queued and in-progress wording.
 */
package com.sylelio.koubo.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.sylelio.koubo.demo.DemoJob
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.dangerBg
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the dialog that asks the user to confirm cancelling a queued or running job.
@Composable
internal fun ConfirmCancelContent(
    confirmCancel: MutableState<Boolean>,
    queued: Boolean,
    scope: CoroutineScope,
    store: DemoStore,
    job: MutableState<DemoJob?>,
    polling: MutableState<Boolean>
) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ) {
        // The close icon only sets confirmCancel to false; nothing here hides the dialog directly,
        // so the caller must observe that flag.
        TextButton(
            onClick = { confirmCancel.value = false },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(36.dp),
            content = closeContent
        )
        Column(
            modifier = Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The badge is a 64dp square clipped to 20dp corners, filled with dangerBg and
            // outlined in danger at 0.24 alpha using the same shape.
            Box(
                modifier = Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(dangerBg).border(width = 1.dp, color = danger.copy(0.24f), shape = RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center
            ) {
                Text("\u2212", color = danger, fontSize = 30.sp, fontWeight = FontWeight.Medium)
            }
            Spacer(Modifier.height(18.dp))
            Text(
                if (queued) "取消排队？" else "取消制作？",
                color = studioInk,
                fontSize = 21.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(10.dp))
            // The explanation is centred and uses a 22sp line height for 14sp text, giving room
            // when the message wraps.
            Text(
                if (queued) "取消后将释放排队名额，可重新提交。" else "正在制作的任务将被停止，已消耗进度不会保留成片。",
                color = studioMuted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 22.sp
            )
            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // This "keep" button does the same as the close icon: it clears the flag and never
                // touches the job or store.
                TextButton(
                    onClick = { confirmCancel.value = false },
                    modifier = Modifier
                        .height(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .border(width = 1.dp, color = studioBorder, shape = RoundedCornerShape(12.dp)),
                    content = cancelContent
                )
                Spacer(Modifier.width(12.dp))
                // The remembered click lambda is rebuilt only when scope or store change; it reads
                // job.value when clicked, not when it is composed.
                TextButton(
                    onClick = remember(scope, store) {
                        { onConfirm(scope, job, confirmCancel, store, polling) }
                    },
                    modifier = Modifier
                        .height(42.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(dangerBg),
                    content = confirmContent
                )
            }
        }
    }
}

private fun onConfirm(
    scope: CoroutineScope,
    job: MutableState<DemoJob?>,
    confirmCancel: MutableState<Boolean>,
    store: DemoStore,
    polling: MutableState<Boolean>
) {
    // checkNotNull throws IllegalStateException when no job is set, so the confirm button may only
    // be reachable while job.value is non-null.
    val demoJob = checkNotNull(job.value)
    val id = demoJob.id
    // The flag is cleared before the launch, so the dialog can close without waiting for the
    // coroutine's work.
    confirmCancel.value = false
    // The id is captured now and passed by value, so the launched block targets this job even if
    // job.value changes before it runs.
    scope.launch(block = ConfirmCancelLaunch(store, id, polling, job))
}

/**
 * The button contents are top-level lambdas, so the same instances are passed to TextButton on
 * every recomposition.
 */
private val closeContent: @Composable RowScope.() -> Unit = {
    Text("\u2715", color = studioMuted, fontSize = 16.sp)
}
private val cancelContent: @Composable RowScope.() -> Unit = {
    Text("再想想", color = studioInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
private val confirmContent: @Composable RowScope.() -> Unit = {
    Text("确认取消", color = danger, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
