package com.daltedex.novel.data

/**
 * TokenUsage —— Token 用量：输入（prompt）+ 输出（completion），total 为两者之和。
 * estimated=true 表示该值为估算。
 */
data class TokenUsage(
    val prompt: Long = 0,
    val completion: Long = 0,
    val estimated: Boolean = false,
) {
    /**
     * Computed on each read, e.g. prompt 120 + completion 30 = 150.
     */
    val total: Long get() = prompt + completion
}
