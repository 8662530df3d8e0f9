package com.sylelio.koubo.demo

/**
 * 脚本某版快照。
 */
data class ScriptRev(
    val id: Int,
    val body: String,
    val at: Long,
    /** 自由标签(命名存档)。 */
    val label: String,
)
