/*
 * Uploads a named background and then reloads the background list; an upload exception skips the
 * reload.
 */
package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import java.io.File

/** 上传背景文件并指定名称，成功后刷新背景列表 */
suspend fun uploadBackgroundAndRefresh(file: File, name: String, store: DemoStore) {
    KouboApi.uploadBackground(file, name)
    store.refreshBackgrounds()
}
