/*
 * Uploads a portrait file, then marks the portrait step done with source "upload" on Main, because
 * store fields are Compose state.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传画像文件，随后在主线程提交画像 */
suspend fun uploadPortraitAndCommit(file: File, store: DemoStore) {
    KouboApi.uploadPortrait(file)
    withContext(Dispatchers.Main) { store.commitPortrait("upload") }
}
