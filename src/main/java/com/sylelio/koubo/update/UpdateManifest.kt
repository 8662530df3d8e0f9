package com.sylelio.koubo.update

/** 更新清单：设置项 update_url 指向的 JSON。 */
data class UpdateManifest(
    val versionCode: Int,
    val minVersionCode: Int,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)
