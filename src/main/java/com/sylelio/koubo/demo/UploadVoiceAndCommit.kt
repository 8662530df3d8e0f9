/*
 * Uploads reference audio with its text, records both locally on Main, then refetches the profile.
 * An upload exception skips every later step.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 上传参考音频及其文本：主线程更新 refText 并提交音色，然后刷新资料 */
suspend fun uploadVoiceAndCommit(file: File, text: String, store: DemoStore) {
    KouboApi.uploadRefAudio(file, text)
    withContext(Dispatchers.Main) {
        store.refText = text
        store.commitVoice("upload")
    }
    store.refreshProfile()
}
