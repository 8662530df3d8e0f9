package com.sylelio.koubo.api

import android.app.DownloadManager
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import com.sylelio.koubo.R
import java.io.File
import java.io.IOException

/**
 * 成片文件：交给系统下载管理器存到公共 Download 目录（通知栏显示进度与完成），封面取成片首帧并缓存。
 * ensureCover 是阻塞调用，在 IO 线程跑。
 */
object ResultMedia {
    /** 排进系统下载队列后立即返回下载 id；提示由调用方给出。 */
    fun downloadJob(context: Context, id: String): Long {
        val name = "koubo_$id.mp4"
        val req = DownloadManager.Request(Uri.parse(KouboApi.resultURL(id, download = true)))
            .addRequestHeader("Authorization", "Bearer ${HttpClient.token.orEmpty()}")
            .setTitle(context.getString(R.string.app_name_full))
            .setDescription(name)
            .setMimeType("video/mp4")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        return (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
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
