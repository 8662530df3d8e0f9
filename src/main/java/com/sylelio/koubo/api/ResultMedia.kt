package com.sylelio.koubo.api

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.io.File
import java.io.IOException
import okhttp3.Request

/**
 * 成片文件：下载到 App 的外部 Download 目录，封面取成片首帧并缓存。都是阻塞调用，在 IO 线程跑。
 */
object ResultMedia {
    fun downloadJob(context: Context, id: String): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: context.filesDir
        val file = File(dir, "koubo_$id.mp4")
        val req = Request.Builder().url(KouboApi.resultURL(id, download = true)).build()
        HttpClient.client.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IOException("下载失败（${r.code}）")
            file.outputStream().use { out -> r.body!!.byteStream().copyTo(out) }
        }
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, "已保存到 ${file.absolutePath}", Toast.LENGTH_LONG).show()
        }
        return file
    }

    fun ensureCover(context: Context, jobId: String): File {
        val cover = File(context.cacheDir, "covers/$jobId.jpg")
        if (cover.length() > 0) return cover
        val video = HttpClient.downloadToTempFile(KouboApi.resultURL(jobId), "result")
            ?: throw IOException("成片下载失败")
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(video.absolutePath)
            val frame = retriever.getFrameAtTime(0) ?: throw IOException("无法读取封面")
            cover.parentFile?.mkdirs()
            cover.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        } finally {
            retriever.release()
            video.delete()
        }
        return cover
    }
}
