/*
 * Drives in-app updating for Compose screens. checkForUpdate fetches a manifest off the main
 * thread and caches it in latest. applyManifest compares the local versionCode with the manifest's
 * versionCode and minVersionCode and turns the result into an UpdateUiState plus a showDialog
 * flag. startDownload moves Available or Failed into Downloading and then Ready, and
 * installDownloaded hands the file to the installer, with a browser download as the fallback on
 * failure. The last check time and the dismissed versionCode persist in SharedPreferences, while
 * latest lives only in memory.
 */
package com.sylelio.koubo.update

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 在线更新总控：基于 Compose mutableStateOf，直接供 Activity 使用。
 *
 * 策略：
 * - 每 6h 一次静默检查（非手动时网络失败静默不打扰）
 * - 可跳过型：点「稍后」记入 prefs 的 softDismissedCode，同版本不再自动弹；手动检查仍会弹
 * - 强制型：不可关闭；下载完成后自动拉起安装
 */
class UpdateController(
    private val appContext: Context,
    private val scope: CoroutineScope,
) {
    private val prefs: SharedPreferences = appContext
        .getSharedPreferences("koubo_update", Context.MODE_PRIVATE)

    /**
     * Backing Compose state for state, so a composable that reads state recomposes whenever any
     * method here assigns it.
     */
    private val stateHolder = mutableStateOf<UpdateUiState>(UpdateUiState.Idle)
    var state: UpdateUiState
        get() = stateHolder.value
        internal set(v) {
            stateHolder.value = v
        }

    /**
     * Kept apart from state so that a state such as Ready can stay while the dialog is hidden;
     * applyManifest, dismissDialog and the download steps each decide its value.
     */
    var showDialog by mutableStateOf(false)
        internal set

    /**
     * Holds the last manifest fetched in this process and is not persisted, so after a restart it
     * is null and checkForUpdate goes to the network even inside the interval.
     */
    internal var latest: UpdateManifest? = null
        private set

    /** 上次接口检查时间戳（间隔内沿用缓存 latest） */
    private var lastCheckMs: Long = prefs.getLong(KEY_LAST_CHECK, 0L)

    /** 用户点过「稍后」的 versionCode（仅可跳过型生效） */
    private var softDismissedCode: Int = prefs.getInt(KEY_SOFT_DISMISS, 0)

    /**
     * Kept so that a newer check, or dismissDialog, can cancel a check still in flight;
     * downloadJob likewise lets a new download cancel the previous one.
     */
    private var checkJob: Job? = null
    private var downloadJob: Job? = null

    /** 保留接口：当前不做任何处理 */
    fun setListener(block: UpdateController.() -> Unit) {
    }

    /**
     * Returns 0 if the package lookup throws, which makes any manifest with a positive versionCode
     * look newer. On API 33+ the long code is cut to Int with toInt, which keeps its low 32 bits.
     */
    fun localVersionCode(): Int = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageInfo(
                appContext.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            ).longVersionCode.toInt()
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionCode
        }
    }.getOrDefault(0)

    /**
     * A null or blank versionName, or a failed lookup, yields "?".
     */
    fun localVersionName(): String = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageInfo(
                appContext.packageName,
                PackageManager.PackageInfoFlags.of(0L)
            ).versionName
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }
    }.getOrNull().orEmpty().ifBlank { "?" }

    /**
     * True when the installed build is below the manifest floor, e.g. local 5 with minVersionCode
     * 7. It is false while no manifest is cached, and it re-reads the package info on every
     * access.
     */
    val isBlocking: Boolean
        get() = latest?.let { localVersionCode() < it.minVersionCode } ?: false

    /**
     * @param manual true = 手动触发；默认强制走网络刷新
     */
    fun checkForUpdate(manual: Boolean = false, forceNetwork: Boolean = manual) {
        // A running download is never interrupted by a check; a manual check only reopens the
        // dialog that shows its progress.
        if (state is UpdateUiState.Downloading) {
            if (manual) showDialog = true
            return
        }

        val now = System.currentTimeMillis()
        // Within 21,600,000 ms of the last successful fetch, a cached manifest is replayed without
        // network. If latest is null, the branch falls through and fetches anyway.
        if (!forceNetwork && now - lastCheckMs < CHECK_INTERVAL_MS) {
            latest?.let {
                applyManifest(it, manual)
                return
            }
        }

        // Only one check runs at a time: a newer call cancels the older one before launching its
        // own.
        checkJob?.cancel()
        if (manual) {
            // A downloaded Ready is kept, so applyManifest can keep its file for the same versionCode.
            if (state !is UpdateUiState.Ready) state = UpdateUiState.Checking
            showDialog = true
        }
        checkJob = scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { UpdateChecker.fetch() }
                // Only success updates lastCheckMs, so a failed check is retried on the next call
                // rather than waiting out the interval.
                result.onSuccess { manifest ->
                    lastCheckMs = System.currentTimeMillis()
                    prefs.edit().putLong(KEY_LAST_CHECK, lastCheckMs).apply()
                    latest = manifest
                    applyManifest(manifest, manual)
                }.onFailure { e ->
                    if (e is CancellationException) throw e
                    Log.e(TAG, "检查更新失败", e)
                    // Automatic checks fail silently. Only manual ones surface a Failed state,
                    // which keeps latest so the dialog can still offer it, with required set to
                    // false.
                    if (manual) {
                        state = UpdateUiState.Failed(
                            message = "检查更新失败：${e.message ?: "网络错误"}",
                            manifest = latest,
                            required = false,
                        )
                        showDialog = true
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation, whether thrown or wrapped in the Result, is rethrown so that a
                // cancelled check ends without posting a Failed state.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "检查更新异常", e)
                if (manual) {
                    state = UpdateUiState.Failed(
                        message = "检查更新失败：${e.message ?: "网络错误"}",
                        manifest = latest,
                        required = false,
                    )
                    showDialog = true
                }
            }
        }
    }

    private fun applyManifest(manifest: UpdateManifest, manual: Boolean) {
        val local = localVersionCode()
        // Example: local 10, minVersionCode 8 and versionCode 12 give required false and hasNew
        // true, so the state becomes Available(manifest, false). With local 7, both are true and
        // the dialog is forced open.
        val required = local < manifest.minVersionCode
        val hasNew = local < manifest.versionCode

        // Already up to date: the dialog opens only for a manual check.
        if (!required && !hasNew) {
            state = UpdateUiState.UpToDate
            showDialog = manual
            Log.d(TAG, "已是最新 versionCode=${local}")
            return
        }

        // A Ready or Downloading state for the same versionCode is kept with required recomputed,
        // so a finished file or a running download is not thrown away. A different versionCode
        // replaces it with Available.
        state = when (val s = state) {
            is UpdateUiState.Ready -> if (s.manifest.versionCode == manifest.versionCode) {
                s.copy(required = required)
            } else {
                UpdateUiState.Available(manifest, required)
            }
            is UpdateUiState.Downloading -> if (s.manifest.versionCode == manifest.versionCode) {
                s.copy(required = required)
            } else {
                UpdateUiState.Available(manifest, required)
            }
            else -> UpdateUiState.Available(manifest, required)
        }

        // Order matters here: required and manual both override the stored dismissal, which only
        // suppresses automatic prompts for exactly that versionCode.
        showDialog = when {
            required -> true
            manual -> true
            softDismissedCode == manifest.versionCode -> false
            else -> true
        }
        Log.d(
            TAG,
            "发现新版本 ${manifest.versionName}(${manifest.versionCode}) local=$local show=$showDialog"
        )
    }

    /** 点「稍后」：仅非强制；当前版本不再被自动检查弹出 */
    fun dismissDialog() {
        val s = state
        val required = when (s) {
            is UpdateUiState.Available -> s.required
            is UpdateUiState.Downloading -> s.required
            is UpdateUiState.Ready -> s.required
            is UpdateUiState.Failed -> s.required
            else -> false
        }
        // Required updates cannot be dismissed, so the dialog stays open.
        if (required) return

        val dismissCode = when (s) {
            is UpdateUiState.Available -> s.manifest.versionCode
            is UpdateUiState.Downloading -> s.manifest.versionCode
            is UpdateUiState.Ready -> s.manifest.versionCode
            is UpdateUiState.Failed -> s.manifest?.versionCode ?: 0
            else -> 0
        }
        // A code of 0 means no manifest and is not stored, so an earlier dismissal stays in force.
        if (dismissCode > 0) {
            softDismissedCode = dismissCode
            prefs.edit().putInt(KEY_SOFT_DISMISS, dismissCode).apply()
        }
        showDialog = false
        // A check still running would reopen the dialog once it ends.
        checkJob?.cancel()
        // Transient results are reset to Idle. Available, Ready, Failed and Downloading are kept,
        // so a later manual check or startDownload can resume from them.
        if (s is UpdateUiState.UpToDate || s is UpdateUiState.Checking) {
            state = UpdateUiState.Idle
        }
    }

    /** 下载并安装 */
    fun startDownload() {
        val s = state
        // Ready skips downloading and installs the existing file. Idle, Checking, UpToDate and
        // Downloading carry no manifest here, so they fall back to latest.
        val manifest = when (s) {
            is UpdateUiState.Available -> s.manifest
            is UpdateUiState.Failed -> s.manifest
            is UpdateUiState.Ready -> {
                installDownloaded()
                return
            }
            else -> latest
        }

        // With no manifest anywhere, a Failed state triggers a forced manual check; every other
        // state does nothing.
        if (manifest == null) {
            // 无可用清单：失败状态下重新走一次完整检查
            if (state is UpdateUiState.Failed) {
                checkForUpdate(manual = true, forceNetwork = true)
            }
            return
        }

        // required is recomputed from the manifest rather than taken from the current state.
        val required = localVersionCode() < manifest.minVersionCode
        downloadJob?.cancel()
        downloadJob = scope.launch {
            state = UpdateUiState.Downloading(manifest, required, 0f)
            showDialog = true

            // 进度回调节流（120ms，完成时必更新）后在 scope 中更新下载状态
            var lastProgressAt = 0L
            val result = withContext(Dispatchers.IO) {
                ApkDownloader.download(appContext, manifest) { progress ->
                    val now = System.currentTimeMillis()
                    // The callback runs on the IO thread and posts at most one update per 120 ms,
                    // always including progress 1f. For example, callbacks at 0, 50 and 130 ms
                    // post at 0 and 130.
                    val shouldNotify = progress >= 1f || now - lastProgressAt >= 120L
                    if (!shouldNotify) return@download
                    lastProgressAt = now
                    // Each update is launched back on scope and applied only while the state is
                    // still Downloading, so a late tick cannot overwrite Ready or Failed.
                    scope.launch {
                        val cur = state
                        if (cur is UpdateUiState.Downloading) {
                            state = cur.copy(progress = progress)
                        }
                    }
                }
            }
            // On success the install starts automatically, for both optional and required updates.
            result.onSuccess { file ->
                state = UpdateUiState.Ready(manifest, required, file)
                showDialog = true
                installDownloaded()
            }.onFailure { e ->
                state = UpdateUiState.Failed(
                    message = e.message ?: "下载失败",
                    manifest = manifest,
                    required = required,
                )
                // The APK URL also opens in a browser after a failed download, using a built-in
                // address when apkUrl is blank, so a required update still has a way forward.
                showDialog = true
                // 内置下载失败时打开浏览器兜底（强制更新也能继续）
                ApkInstaller.openBrowserFallback(
                    appContext,
                    manifest.apkUrl.ifBlank {
                        "https://updates.example/koubo-release.apk"
                    }
                )
            }
        }
    }

    /** 弹出系统安装页 */
    fun installDownloaded() {
        // Does nothing unless state is Ready.
        val ready = state as? UpdateUiState.Ready ?: return
        val err = ApkInstaller.install(appContext, ready.apkFile)
        // A non-null return is an error message. It becomes a Failed state that keeps the manifest
        // and the required flag, so startDownload can retry.
        if (err != null) {
            state = UpdateUiState.Failed(
                message = err,
                manifest = ready.manifest,
                required = ready.required,
            )
            showDialog = true
            // The browser fallback is skipped when the message contains 未知应用; for every other
            // install error, the APK URL opens in a browser.
            if (!err.contains("未知应用")) {
                ApkInstaller.openBrowserFallback(
                    appContext,
                    ready.manifest.apkUrl.ifBlank {
                        "https://updates.example/koubo-release.apk"
                    }
                )
            }
        }
    }

    /** 浏览器下载 APK */
    fun openInBrowser() {
        // Uses the cached manifest's URL, or the built-in address when nothing is cached or the
        // URL is blank.
        val url = latest?.apkUrl.orEmpty().ifBlank {
            "https://updates.example/koubo-release.apk"
        }
        ApkInstaller.openBrowserFallback(appContext, url)
    }

    companion object {
        /**
         * Log tag shared by every check and download message in this class.
         */
        private const val TAG = "KouboUpdate"
        private const val KEY_LAST_CHECK = "last_check_ms"
        private const val KEY_SOFT_DISMISS = "soft_dismiss_code"
        /** 检查间隔（未到间隔则沿用缓存 latest） */
        private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
    }
}
