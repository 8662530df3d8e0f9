/*
 * Renders the app-update dialog from an UpdateController, reading controller.showDialog and
 * controller.state afresh on each recomposition. UpdateDialog reduces the state to flags
 * (required, checking, downloading, ready, failed, up to date), picks the title, body text and
 * button set from them, and sends clicks back to the controller's dismiss, download, install and
 * browser methods. UpdateDialogHeader draws the icon or progress ring, the title and the version
 * label. The flag checks are ordered, so a state that is both busy and required is shown with the
 * busy layout.
 */
package com.sylelio.koubo.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.sylelio.koubo.ui.theme.danger
import com.sylelio.koubo.ui.theme.paper
import com.sylelio.koubo.ui.theme.shellPrimary
import com.sylelio.koubo.ui.theme.studioBorder
import com.sylelio.koubo.ui.theme.studioInk
import com.sylelio.koubo.ui.theme.studioMuted
import com.sylelio.koubo.update.UpdateController
import com.sylelio.koubo.update.UpdateUiState

/**
 * Shared by the border modifier and the dialog's own shape so the 1dp outline follows the same
 * 20dp corners as the container.
 */
private val UpdateDialogShape = RoundedCornerShape(20.dp)

@Composable
fun UpdateDialog(controller: UpdateController) {
    // When the controller hides the dialog nothing is composed, so none of the state derivation
    // below runs.
    if (!controller.showDialog) return

    val state = controller.state
    // Only Available, Downloading, Ready and Failed carry a required flag; Checking, UpToDate and
    // any other state count as optional.
    val isRequired = when (state) {
        is UpdateUiState.Available -> state.required
        is UpdateUiState.Downloading -> state.required
        is UpdateUiState.Ready -> state.required
        is UpdateUiState.Failed -> state.required
        else -> false
    }
    // The same four states carry a manifest; elsewhere it is null, which later selects fallback
    // body text and leaves the version label empty.
    val manifest = when (state) {
        is UpdateUiState.Available -> state.manifest
        is UpdateUiState.Downloading -> state.manifest
        is UpdateUiState.Ready -> state.manifest
        is UpdateUiState.Failed -> state.manifest
        else -> null
    }
    val isDownloading = state is UpdateUiState.Downloading
    val isChecking = state is UpdateUiState.Checking
    val isUpToDate = state is UpdateUiState.UpToDate
    val isReady = state is UpdateUiState.Ready
    val isFailed = state is UpdateUiState.Failed
    // Busy means there is nothing for the user to act on yet: it selects the disabled primary
    // button and hides the extra browser link.
    val isBusy = isChecking || isDownloading

    // Outside Downloading the progress is 0, which also makes the header pick its indeterminate
    // spinner.
    val progress = (state as? UpdateUiState.Downloading)?.progress ?: 0f
    // The prefix is stripped here because the header adds its own, e.g. " v1.4.2 " trims to
    // "v1.4.2", becomes "1.4.2" and is shown as "v1.4.2"; with no manifest the label is empty.
    val versionLabel = manifest?.versionName?.trim()?.removePrefix("v").orEmpty()

    // Required is tested first, so a required update keeps its title while downloading, ready or
    // failed; Available and any state not listed fall through to the last title.
    val title = when {
        isRequired -> "必须更新"
        isChecking -> "检查更新"
        isUpToDate -> "已是最新版本"
        isFailed -> "更新失败"
        isDownloading -> "正在下载"
        isReady -> "准备安装"
        else -> "发现新版本"
    }
    // Manifest notes win over a failure message; a failure's message becomes the body only when
    // there is no manifest, and a manifest with blank notes gets the generic fallback text.
    val notes = when {
        isChecking -> "正在从服务器获取版本信息…"
        isUpToDate -> "当前已安装最新版 v${controller.localVersionName()}，无需更新。"
        !manifest?.notes.isNullOrBlank() -> manifest?.notes.orEmpty()
        // The cast cannot fail because isFailed already proved the state is Failed.
        isFailed && manifest == null -> (state as UpdateUiState.Failed).message
        else -> "包含体验优化与问题修复。"
    }
    // Set only when a manifest exists, because without one the failure message is already the body
    // text and would otherwise appear twice.
    val failMessage = if (isFailed && manifest != null) {
        (state as UpdateUiState.Failed).message
    } else {
        null
    }

    // Required updates and running downloads cannot be dismissed.
    fun onDismiss() {
        // Backs onDismissRequest (back press or tap outside); in the blocked cases the call is a
        // no-op, so the dialog stays open.
        if (!isRequired && !isDownloading) controller.dismissDialog()
    }

    // All buttons live inside the confirmButton slot and dismissButton is empty, so this column
    // controls the side-by-side layout and equal weights.
    AlertDialog(
        onDismissRequest = { onDismiss() },
        modifier = Modifier.border(1.dp, studioBorder, UpdateDialogShape),
        confirmButton = {
            Column(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // isBusy is checked before isRequired, so a required update that is
                    // downloading shows only the disabled button and no browser option.
                    when {
                        isBusy -> {
                            // Disabled with an empty click handler; the disabled colours are
                            // overridden so the button still reads as the primary action while
                            // checking or downloading.
                            Button(
                                onClick = {},
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                enabled = false,
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    disabledContainerColor = shellPrimary.copy(alpha = 0.35f),
                                    disabledContentColor = Color.White,
                                ),
                            ) {
                                Text(
                                    if (isDownloading) "下载中…" else "请稍候",
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // A required update offers no way to postpone: the left button opens the
                        // browser download instead of dismissing.
                        isRequired -> {
                            OutlinedButton(
                                onClick = { controller.openInBrowser() },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = paper,
                                    contentColor = studioMuted,
                                ),
                                border = BorderStroke(1.dp, studioBorder),
                            ) {
                                Text("浏览器下载", fontWeight = FontWeight.SemiBold)
                            }
                            // Ready installs the downloaded file; Available and Failed both start
                            // a download, which makes the Failed case a retry.
                            Button(
                                onClick = {
                                    if (isReady) controller.installDownloaded() else controller.startDownload()
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = shellPrimary,
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text(
                                    when {
                                        isReady -> "安装"
                                        isFailed -> "重试"
                                        else -> "立即更新"
                                    },
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // Up to date has nothing to install, so the single button just closes the
                        // dialog.
                        isUpToDate -> {
                            Button(
                                onClick = { controller.dismissDialog() },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = shellPrimary,
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text("知道了", fontWeight = FontWeight.SemiBold)
                            }
                        }
                        else -> {
                            // Covers optional Available, Ready and Failed plus any other state;
                            // the left button dismisses, labelled as close on failure and as
                            // remind-later otherwise.
                            OutlinedButton(
                                onClick = { controller.dismissDialog() },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = paper,
                                    contentColor = studioMuted,
                                ),
                                border = BorderStroke(1.dp, studioBorder),
                            ) {
                                Text(
                                    if (isFailed) "关闭" else "稍后提醒",
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            Button(
                                onClick = {
                                    if (isReady) controller.installDownloaded() else controller.startDownload()
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .height(48.dp),
                                shape = RoundedCornerShape(24.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = shellPrimary,
                                    contentColor = Color.White,
                                ),
                            ) {
                                Text(
                                    when {
                                        isReady -> "安装"
                                        isFailed -> "重试"
                                        else -> "立即更新"
                                    },
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
                // These three conditions match exactly the else branch above, so the browser link
                // appears only with the optional layout; the required layout already has it as a
                // main button.
                if (!isRequired && !isBusy && !isUpToDate) {
                    TextButton(
                        onClick = { controller.openInBrowser() },
                        modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                    ) {
                        Text("浏览器下载", color = studioMuted)
                    }
                }
            }
        },
        dismissButton = {},
        title = {
            UpdateDialogHeader(
                title = title,
                versionLabel = versionLabel,
                isBusy = isBusy,
                progress = progress,
                isDownloading = isDownloading,
                accent = shellPrimary,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Muted while checking because the body is then only a progress message, not
                // release notes.
                Text(
                    text = notes,
                    color = if (isChecking) {
                        studioMuted
                    } else {
                        studioInk
                    },
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // A warning line is added for required updates in every state, below whatever
                // notes were chosen.
                if (isRequired) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = "当前版本过旧，请更新后再继续使用。",
                        color = danger,
                        fontSize = 12.sp,
                    )
                }
                // Non-null only for Failed with a manifest, so the error shows in red beneath the
                // release notes.
                if (failMessage != null && failMessage.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = failMessage,
                        color = danger,
                        fontSize = 12.sp,
                    )
                }
                if (isDownloading) {
                    Spacer(Modifier.height(16.dp))
                    // Progress is clamped before drawing so a controller value outside 0..1 cannot
                    // overfill the bar.
                    LinearProgressIndicator(
                        progress = { progress.coerceIn(0f, 1f) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = shellPrimary,
                        trackColor = studioBorder,
                    )
                    // The percentage is truncated, not rounded, and clamped, e.g. 0.456 gives 45%
                    // and 1.2 gives 100%.
                    Text(
                        text = "${(progress * 100).toInt().coerceIn(0, 100)}%",
                        modifier = Modifier.padding(top = 6.dp),
                        color = studioMuted,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        shape = UpdateDialogShape,
        containerColor = paper,
    )
}

/**
 * Stateless header: all values come from UpdateDialog, with isBusy choosing a spinner over the
 * download icon and progress only used for the ring.
 */
@Composable
private fun UpdateDialogHeader(
    title: String,
    versionLabel: String,
    isBusy: Boolean,
    progress: Float,
    isDownloading: Boolean,
    accent: Color,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(56.dp)
                .background(accent.copy(alpha = 0.12f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            when {
                isBusy -> {
                    // A determinate ring only once a download reports progress above 0; checking,
                    // or a download still at 0, gets the indeterminate spinner.
                    if (isDownloading && progress > 0f) {
                        CircularProgressIndicator(
                            progress = { progress.coerceIn(0f, 1f) },
                            modifier = Modifier.size(30.dp),
                            color = accent,
                            strokeWidth = 3.dp,
                            trackColor = accent.copy(alpha = 0.18f),
                        )
                    } else {
                        CircularProgressIndicator(
                            modifier = Modifier.size(30.dp),
                            color = accent,
                            strokeWidth = 3.dp,
                            trackColor = accent.copy(alpha = 0.18f),
                        )
                    }
                }
                else -> {
                    // No content description is given, so accessibility services rely on the title
                    // text below it.
                    Icon(
                        imageVector = Icons.Default.Download,
                        contentDescription = null,
                        modifier = Modifier.size(28.dp),
                        tint = accent,
                    )
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        Text(
            text = title,
            color = studioInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        // Skipped when there is no manifest (empty label) and when the version name is the literal
        // "?", so no bare "v" or "v?" line appears.
        if (versionLabel.isNotBlank() && versionLabel != "?") {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "v$versionLabel",
                color = studioMuted,
                fontSize = 13.sp,
            )
        }
    }
}
