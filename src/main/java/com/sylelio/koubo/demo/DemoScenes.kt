/*
 * Defines a fixed catalogue of four backdrop scenes, each pairing a string id and short labels
 * with a prompt describing the speaker's setting.
 */
package com.sylelio.koubo.demo

object DemoScenes {
    data class Scene(val id: String, val label: String, val sub: String, val prompt: String)

    val all = listOf(
        Scene("studio", "棚拍", "干净背景", "人物在简洁摄影棚内对着镜头说话"),
        Scene("office", "办公", "专业氛围", "人物在明亮办公环境中对着镜头说话"),
        Scene("outdoor", "户外", "自然光", "人物在柔和户外光线下对着镜头说话"),
        Scene("plain", "纯色", "最少干扰", "人物在浅色纯色背景前对着镜头说话"),
    )
}
