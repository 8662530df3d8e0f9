package com.sylelio.koubo.demo

/** 一条跑批任务（多段流水线）。 */
data class DemoJob(
    val id: String,
    val title: String,
    /** queued | pending | running | succeeded | failed */
    val status: String,
    val at: String,
    val progress: Int = 0,
    /** 阶段 */
    val phase: String = "",
    /** 子步骤提示 */
    val sub: String = "",
    /** 终态失败原因 */
    val error: String = "",
    /** 成片 URL */
    val resultUrl: String = "",
    /** 口播稿 */
    val scriptBody: String = "",
    val logs: List<String> = emptyList(),
    /** 生成失败的镜头编号（1-based） */
    val failedSlices: List<Int> = emptyList(),
    /** 口播稿镜头（用于显示镜头数） */
    val segments: List<ScriptSegment> = emptyList(),
    /** 排队前方还有几条任务 */
    val queueAhead: Int = 0,
    /** 预计还需等待秒数 */
    val etaSec: Int = 0,
) {
    /** 镜头总数（未知时按 1 兜底） */
    fun shotCount(): Int = segments.size.coerceAtLeast(1)

    /**
     * 各镜头的生成状态，按位置 1..N：
     * - failed_slices 给出失败的具体镜头位置。
     * - 全成功 → 全 succeeded；整条 failed 且无失败镜头定位 → 只最后一个 failed，其余 pending。
     * - running/queued/pending → 首个失败镜头之前为 succeeded，其余 running。
     */
    fun shotStatuses(): List<String> {
        val n = shotCount()
        val failed = failedSlices.toSet()
        return (1..n).map { i ->
            when {
                // A failed slice in the list wins over the job status, so even a succeeded job can
                // show failed shots.
                i in failed -> "failed"
                status == "succeeded" -> "succeeded"
                // Without slice positions, only the last shot is marked failed.
                status == "failed" && failed.isEmpty() && i == n -> "failed"
                // While in flight, shots before the earliest failed slice count as done. For
                // example, 4 shots with failed {3} give succeeded, succeeded, failed, running.
                status == "running" || status == "queued" || status == "pending" ->
                    if (failed.isEmpty()) "running" else if (i < (failed.minOrNull() ?: i)) "succeeded" else "running"
                else -> "pending" // 整条失败或其他状态：都还没成功，标待生成
            }
        }
    }
}
