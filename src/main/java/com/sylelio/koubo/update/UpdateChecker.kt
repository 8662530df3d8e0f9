package com.sylelio.koubo.update

import com.sylelio.koubo.api.HttpClient

/** 拉取更新清单（阻塞调用，UpdateController 在 IO 线程调用）。 */
object UpdateChecker {
    fun fetch(): Result<UpdateManifest> = runCatching {
        val j = HttpClient.get(HttpClient.setting("update_url", "https://updates.example/koubo-update.json"))
        UpdateManifest(
            versionCode = j.getInt("versionCode"),
            minVersionCode = j.optInt("minVersionCode", 0),
            versionName = j.optString("versionName"),
            notes = j.optString("notes"),
            apkUrl = j.optString("apkUrl"),
        )
    }
}
