package com.sylelio.koubo.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.demo.PortraitItem
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readStep(state: MutableState<String>): String {
    return state.value
}

private fun readMessage(state: MutableState<String>): String {
    return state.value
}

internal fun readSelectedIds(state: MutableState<Set<Int>>): Set<Int> {
    return state.value
}

private fun readProgress(state: MutableFloatState): Float {
    return state.floatValue
}

internal fun readSelectedPath(state: MutableState<String>): String {
    return state.value
}

private fun readAgreed(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readVariants(state: MutableState<List<String>>): List<String> {
    return state.value
}

private fun readBusy(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onImagePicked(
    scope: CoroutineScope,
    store: DemoStore,
    context: Context,
    screen: MutableState<String>,
    message: MutableState<String>,
    selectedPath: MutableState<String>,
    progress: MutableFloatState,
    variance: MutableState<Int>,
    passed: MutableState<Boolean>,
    issue: MutableState<String>,
    uri: Uri?,
) {
    // A null uri leaves all state unchanged and launches nothing.
    uri ?: return
    scope.launch {
        pickImage(
            store,
            context,
            uri,
            screen,
            message,
            selectedPath,
            progress,
            variance,
            passed,
            issue
        )
    }
}

private fun onPortraitTapped(
    scope: CoroutineScope,
    store: DemoStore,
    item: PortraitItem,
) {
    scope.launch {
        applyPortrait(store, item)
    }
}

private fun onStartAction(
    scope: CoroutineScope,
    selectedPath: MutableState<String>,
    learn: MutableState<Boolean>,
    message: MutableState<String>,
) {
    scope.launch {
        runAction(selectedPath, learn, message)
    }
}

private fun toggleSelection(selected: Boolean, number: Int, state: MutableState<Set<Int>>) {
    // `selected` is the current state, so a selected number is removed and an unselected one is
    // added.
    setSelectedIds(
        state,
        if (selected) readSelectedIds(state) - number else readSelectedIds(state) + number
    )
}

private fun onActionClicked(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    screen: MutableState<String>,
    store: DemoStore,
    onDone: () -> Unit,
    acceptedList: MutableState<List<String>>,
    progress: MutableState<Float>,
    message: MutableState<String>,
) {
    // Steps other than "source" and "pick" ignore the click.
    when (readStep(screen)) {
        "source" -> launcher.launch("image/*")
        "pick" -> scope.launch {
            runPick(store, onDone, acceptedList, progress, screen, message)
        }
    }
}

// Falls back to indexed variant paths when the session lists none.
internal fun extractVariantUrls(sess: JSONObject): List<String> {
    // The first key present wins, even if its array is empty; an empty or unusable array then
    // falls through to the variant_count fallback below.
    val arr = sess.optJSONArray("variant_urls")
        ?: sess.optJSONArray("variants")
        ?: sess.optJSONArray("images")
        ?: sess.optJSONObject("result")?.optJSONArray("variants")
    val out = ArrayList<String>()
    if (arr != null) {
        for (i in 0 until arr.length()) {
            val obj = arr.opt(i)
            when (obj) {
                is String -> if (obj.isNotBlank()) out += obj
                is JSONObject -> {
                    // Object entries use "url", then "path" if that is blank. Blank strings and
                    // other entry types are skipped.
                    val u = obj.optString("url").ifBlank { obj.optString("path") }
                    if (u.isNotBlank()) out += u
                }
                else -> Unit
            }
        }
    }
    if (out.isEmpty()) {
        // A missing or non-positive count adds nothing, so the result can be empty. A count of 2
        // yields ".../variants/0" and ".../variants/1".
        val cnt = sess.optInt("variant_count", 0)
        repeat(cnt) { i -> out += "/v1/koubo/profile/portrait/variants/$i" }
    }
    return out
}

internal fun copyUriToCache(context: Context, uri: Uri, name: String): File {
    // Reusing a name overwrites the earlier cached copy.
    val out = File(context.cacheDir, name)
    // A null stream throws IllegalStateException rather than returning an empty file.
    val input = context.contentResolver.openInputStream(uri)
        ?: error("无法读取文件")
    input.use { s -> out.outputStream().use { s.copyTo(it) } }
    return out
}
