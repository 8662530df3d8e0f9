package com.sylelio.koubo.update

import android.content.Context
import com.sylelio.koubo.api.HttpClient
import java.io.File
import java.io.IOException
import okhttp3.Request

/** 下载 APK 到缓存目录（阻塞调用），onProgress 报 0..1 的进度，完成时报 1。 */
object ApkDownloader {
    fun download(context: Context, manifest: UpdateManifest, onProgress: (Float) -> Unit): Result<File> = runCatching {
        HttpClient.client.newCall(Request.Builder().url(manifest.apkUrl).build()).execute().use { r ->
            if (!r.isSuccessful) throw IOException("下载失败（${r.code}）")
            val body = r.body ?: throw IOException("下载失败：空响应")
            val total = body.contentLength()
            val file = File(context.cacheDir, "koubo-${manifest.versionCode}.apk")
            var done = 0L
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
            onProgress(1f)
            file
        }
    }
}
