package com.sylelio.koubo.demo

/**
 * 脚本分句(台词槽位)。
 * 台词槽填 [text]、情绪槽填 [emotion](ScriptEmotions.all 的 id)、
 * 风格下指槽填 [styleHint](自由文本)。
 * [portraitId]、[cameraPrompt]、[worldId] 为逐 seg 指派槽位,空串=未指派。
 */
data class ScriptSegment(
    val text: String = "",
    val emotion: String = "warm",
    val styleHint: String = "",
    val portraitId: String = "",
    val cameraPrompt: String = "",
    /**
     * 场景指派槽位(对标 portraitId):该 seg 用哪个场景。空串=未指派。
     */
    val worldId: String = "",
)
