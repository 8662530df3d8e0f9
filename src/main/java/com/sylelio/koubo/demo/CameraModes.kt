package com.sylelio.koubo.demo

/**
 * camera_mode → prompt trigger words.
 * The camera is steered only through trigger words appended to the prompt.
 */
object CameraModes {

    data class Mode(
        val id: String,
        val label: String,
        val hint: String,
        /** Prompt trigger (English camera keywords), "" means fixed shot */
        val trigger: String,
        val primary: Boolean = true
    )

    /**
     * Order matters: find falls back to the first entry, so static must stay first.
     */
    val all: List<Mode> = listOf(
        Mode("static", "固定", "默认", ""),
        Mode("dolly", "希区变焦", "透视拉伸", "d011Ye33ect dolly effect"),
        Mode("zoom_in", "急推近", "强调", "cr34sh crash zoom in effect"),
        Mode("zoom_out", "急拉远", "揭示", "cr34sh crash zoom out effect"),
        Mode("arc", "弧线", "氛围", "34Ar2c arc the camera moves in a smooth curve around"),
        Mode("crane_up", "升起", "收束", "cr4n3 crane up effect"),
        Mode("crane_down", "降下", "开场", "cr4n3 crane down camera motion"),
        Mode("orbit", "环绕", "展示", "0rb4it 360 degree orbit", primary = false),
        Mode("crane_over", "顶俯", "少用", "cr4n3 crane over the head movement", primary = false)
    )

    /**
     * An unknown or empty id yields the static mode rather than failing.
     */
    fun find(id: String): Mode = all.firstOrNull { it.id == id } ?: all.first()

    fun label(id: String): String = find(id).label

    fun primary(): List<Mode> = all.filter { it.primary }

    /**
     * Extract the "core scene" part of the prompt (strip self-appended camera instructions, so switching modes won't stack/duplicate camera descriptions).
     * A blank prompt falls back to a default subject; a trailing period is removed.
     * (self-appended line "，固定机位..." is at the end, so strip that too)
     */
    fun sceneSubject(basePrompt: String): String {
        var t = basePrompt.trim()
        if (t.isBlank()) t = "人物对着镜头说话"
        // Drops the moving-camera sentences that compose appends, from ". The camera performs" to
        // the end.
        t = t.replace(Regex("[。．.]?\\s*The camera performs .*$"), "")
        // Drops the fixed-camera line that compose appends, from an optional comma to the end,
        // only when no 。 follows it.
        t = t.replace(Regex("[，,]?\\s*固定机位[^。]*$"), "")
        // Removes one trailing period so compose's ". The camera" sentence doesn't double the
        // punctuation.
        t = t.replace(Regex("[。．.]\\s*$"), "").trim()
        return t
    }

    /**
     * Stitch the camera prompt: scene subject + a sentence performing the mode's trigger.
     * Fixed shot (blank trigger) returns the trimmed base prompt, or the scene subject with a fixed-camera line if the prompt is blank.
     */
    fun compose(basePrompt: String, modeId: String): String {
        val m = find(modeId)
        val scene = sceneSubject(basePrompt)
        // Example: a blank prompt gives "人物对着镜头说话，固定机位轻微呼吸感", and sceneSubject turns that back
        // into "人物对着镜头说话".
        return if (m.trigger.isBlank()) {
            // Fixed shot: keep user's original
            basePrompt.trim().ifBlank { "$scene，固定机位轻微呼吸感" }
        } else {
            "$scene. The camera performs a ${m.trigger}. The person keeps facing the camera and speaking naturally."
        }
    }
}
