package com.sylelio.koubo.demo

/** Async job progress */
data class ActiveJob(
    val id: String,
    val progress: Int,
    val phase: String,
    val sub: String,
    val logs: List<String>
)
