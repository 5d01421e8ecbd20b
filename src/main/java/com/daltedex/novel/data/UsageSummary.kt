/*
 * Holds the figures that summarizeUsage computes for display, with every field defaulting to zero
 * or empty. totalTokens is derived from the two token totals rather than stored, so it always
 * matches them.
 */
package com.daltedex.novel.data

/** 用户要看到的统计汇总。 */
data class UsageSummary(
    val todayMs: Long = 0,
    val weekMs: Long = 0,
    val totalMs: Long = 0,
    val todayCalls: Int = 0,
    val totalCalls: Int = 0,
    val todayTokens: Long = 0,
    val totalPromptTokens: Long = 0,
    val totalCompletionTokens: Long = 0,
    /** 估算（无真实用量）的调用次数 */
    val estimatedCalls: Int = 0,
    /** 最近 30 天每天的时长（按日期从早到晚，无记录的日子为 0） */
    val recent: List<Pair<String, Long>> = emptyList(),
) {
    val totalTokens: Long get() = totalPromptTokens + totalCompletionTokens
}
