/*
 * Sets up process-wide objects once and acts as Coil's image loader factory. onCreate initializes
 * HttpClient, then builds DemoStore and UpdateController on one shared main-thread supervisor
 * scope, gives the store to that scope's exception handler, and starts bootstrap. An uncaught
 * coroutine failure is logged and, when no error is recorded yet, becomes the store's
 * bootstrapError for the UI.
 */
package com.sylelio.koubo

import android.app.Application
import android.util.Log
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.sylelio.koubo.api.HttpClient
import com.sylelio.koubo.demo.DemoStore
import com.sylelio.koubo.update.UpdateController
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class KouboApp : Application(), ImageLoaderFactory {

    lateinit var demoStore: DemoStore
        private set
    lateinit var updater: UpdateController
        private set

    /**
     * Application 级别的 CoroutineScope：未捕获异常由 CoroutineExceptionHandler 接管，
     * 同时把异常通过 demoStore.bootstrapError 暴露给 UI 渲染"真实异常信息"。
     * SupervisorJob 让单个协程失败不影响其他兄弟。
     */
    private val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate + CoroutineExceptionHandler { _, throwable ->
            Log.e("KouboApp", "协程未捕获异常", throwable)
            // Reads the nullable copy because touching the lateinit demoStore before onCreate
            // assigns it would throw.
            val store = _demoStoreRef
            // Keeps the first error; later failures are only logged, so the details already on
            // screen stay unchanged.
            if (store != null && store.bootstrapError == null) {
                store.bootstrapError = store.buildBootstrapError(
                    "协程未捕获异常",
                    throwable,
                )
            }
        },
    )

    // 供异常处理器读取；demoStore 初始化之前为 null
    private var _demoStoreRef: DemoStore? = null

    override fun onCreate() {
        super.onCreate()
        HttpClient.init(this)
        demoStore = DemoStore(this, appScope)
        // Set before bootstrap runs so that its coroutine failures can reach the error screen.
        _demoStoreRef = demoStore
        updater = UpdateController(this, appScope)
        // Application 只负责一次性初始化副作用
        demoStore.bootstrap()
    }

    // 图片请求复用 HttpClient 的 OkHttp；缓存配置 64MB disk + 20% RAM
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .okHttpClient(HttpClient.client)
            .crossfade(true)
            // 不遵循响应的 Cache-Control 头，统一走 diskCache 配置的缓存策略
            .respectCacheHeaders(false)
            .memoryCache {
                MemoryCache.Builder(this).maxSizePercent(0.2).build()
            }
            .diskCache {
                // 64 * 1024 * 1024 = 67,108,864 bytes, stored in a folder under the app's
                // cacheDir.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("coil_image_cache"))
                    .maxSizeBytes(64L * 1024L * 1024L)
                    .build()
            }
            .build()
}
