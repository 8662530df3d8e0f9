/*
 * Runs the face wizard's image step and reports every change through the passed Compose state.
 * With KouboApi enabled, the picked Uri is copied to a cache file and uploaded, variant generation
 * is started, and the session is polled until variants arrive, a failure status appears or the
 * poll limit is reached. Without KouboApi, it waits briefly, leaves the variant list empty and
 * commits an "upload" portrait. Failure statuses and timeouts set stuck, other exceptions send the
 * stage back to "source", and cancellation is rethrown.
 */
package com.sylelio.koubo.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import com.sylelio.koubo.api.KouboApi
import com.sylelio.koubo.demo.DemoStore

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun runFacePickImage(store: DemoStore, context: Context, uri: Uri,
    busy: MutableState<Boolean>, stage: MutableState<String>,
    label: MutableState<String>, progress: MutableFloatState,
    variantUrls: MutableState<List<String>>, stuck: MutableState<Boolean>,
    selectedVariants: MutableState<Set<Int>>) {
    busy.value = true
    stage.value = "gen"
    label.value = "上传原图…"
    // Progress is 0.15 before upload and 0.35 after it, then rises 0.006 per poll up to a 0.9 cap,
    // so the 10th poll shows 0.41.
    progress.floatValue = 0.15f
    try {
        if (KouboApi.enabled) {
            val file = copyUriToCache(context, uri, "portrait_upload.jpg")
            withContext(Dispatchers.IO) { KouboApi.uploadPortrait(file) }
            progress.floatValue = 0.35f
            label.value = "生成候选…"
            withContext(Dispatchers.IO) { KouboApi.startPortraitVariants() }
            // 轮询 session
            var n = 0
            // At most 90 polls, two seconds apart, which is about three minutes.
            while (n < 90) {
                delay(2000)
                n++
                progress.floatValue = (0.35f + n * 0.006f).coerceAtMost(0.9f)
                val s: JSONObject = withContext(Dispatchers.IO) { KouboApi.portraitSession() }
                // phase is read first, and status is used only when phase is blank.
                val status = s.optString("phase").ifBlank { s.optString("status") }
                // The label prefers sub, then message, then the status, then a generic processing
                // text.
                label.value = s.optString("sub").ifBlank {
                    s.optString("message").ifBlank { status.ifBlank { "处理中…" } }
                }
                if (status == "failed" || status == "error" || status == "stuck") {
                    stuck.value = true
                    busy.value = false
                    store.showToast(label.value.ifBlank { "形象处理失败，可取消后重试" })
                    return
                }
                val urls = extractVariantUrls(s)
                // Variants are accepted once any URL exists and either a ready status is reported
                // or at least three URLs came back, whatever the status.
                if (urls.isNotEmpty() && (status == "variants_ready" || status == "select" ||
                        status == "beauty_ready" || urls.size >= 3)) {
                    variantUrls.value = urls
                    // The first variant starts selected.
                    selectedVariants.value = setOf(0)
                    stage.value = "pick"
                    busy.value = false
                    return
                }
                // Without this check, the loop would end after the 90th poll with busy still true
                // and no message.
                if (n >= 90) {
                    stuck.value = true
                    busy.value = false
                    store.showToast("生成超时，可取消后重试")
                    return
                }
            }
        } else {
            delay(800)
            variantUrls.value = emptyList()
            stage.value = "pick"
            store.commitPortrait("upload")
            busy.value = false
        }
    } catch (e: CancellationException) {
        // Cancelling the wizard stops the polling quietly.
        throw e
    } catch (e: Exception) {
        // Any other error resets the wizard to the source step.
        busy.value = false
        stage.value = "source"
        store.showToast("失败: ${e.message}")
    }
}
