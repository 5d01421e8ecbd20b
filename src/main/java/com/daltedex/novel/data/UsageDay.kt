/*
 * Holds one day's active time, AI calls and token counts as a serializable record. Every field
 * except day defaults to zero, so input that leaves out fields still decodes.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/** 单日使用统计 */
@Serializable
data class UsageDay(
    val day: String,
    val activeMs: Long = 0,
    val aiCalls: Int = 0,
    /** token：输入（提示词）部分 */
    val promptTokens: Long = 0,
    /** token：输出（生成内容）部分 */
    val completionTokens: Long = 0,
    /** 这些调用中没有「真实用量」、只能按文本估算的次数 */
    val estimatedCalls: Int = 0,
) {
    val tokens: Long get() = promptTokens + completionTokens
}
