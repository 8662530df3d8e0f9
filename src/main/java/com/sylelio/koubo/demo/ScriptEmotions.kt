/*
 * Holds a fixed list of emotion ids with display labels, which label() searches in order,
 * returning the id itself when none matches.
 */
package com.sylelio.koubo.demo

/** 脚本情绪 token 库。 */
object ScriptEmotions {
    data class Emotion(val id: String, val label: String)
    /**
     * On a duplicate id, label() returns the first entry's label.
     */
    val all: List<Emotion> = listOf(
        Emotion("calm", "沉稳"),
        Emotion("warm", "温暖"),
        Emotion("excited", "激昂"),
        Emotion("serious", "庄重"),
        Emotion("playful", "俏皮"),
    )

    // 未知 id 原样返回
    fun label(id: String): String = all.find { it.id == id }?.label ?: id
}
