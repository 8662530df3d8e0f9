package com.sylelio.koubo.demo

import com.sylelio.koubo.api.KouboApi
import org.json.JSONObject

/** 激活指定 id 的画像，返回接口结果 */
suspend fun activatePortraitRemote(id: String): JSONObject = KouboApi.activatePortrait(id)
