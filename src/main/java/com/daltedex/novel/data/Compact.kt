package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * 上下文压缩记录：会话开头至第 upto 条消息由 summary 代替，
 * summary 为空或 upto 不大于 0 时不生效。
 */
@Serializable
data class Compact(
    val summary: String = "",
    /** 前 upto 条消息已被 summary 接管。 */
    val upto: Int = 0,
    val at: Long = 0,
) {
    val active get() = summary.isNotBlank() && upto > 0
    /** 安全下标上限：upto 限制在 0 到消息条数之间。 */
    fun effectiveUpto(messageCount: Int) = upto.coerceIn(0, messageCount)
    /**
     * Also true for an empty conversation (0 >= 0), and whenever upto exceeds the message count.
     */
    fun coversAll(messageCount: Int) = effectiveUpto(messageCount) >= messageCount
}
