package com.daltedex.novel.data.ai

import com.daltedex.novel.data.estimateTokens

/**
 * Middle-clip for model delivery: keeps the head and the tail of [text] within
 * [maxTokens] and replaces the cut middle with an elided notice. Binary search
 * over the monotone estimate, mild head bias.
 */
internal fun clipMiddle(text: String, maxTokens: Int, headRatio: Double = 0.6): String {
    if (text.isBlank() || maxTokens <= 0) return ""
    if (estimateTokens(text) <= maxTokens) return text
    var lo = 0
    // At most half the text is kept, split between head and tail.
    var hi = text.length / 2
    while (lo < hi) {
        // Rounding the midpoint up means lo = mid always advances, so the loop ends.
        val mid = (lo + hi + 1) / 2
        val headN = (mid * headRatio).toInt()
        val tailN = mid - headN
        val head = text.take(headN)
        val tail = if (tailN > 0) text.takeLast(tailN) else ""
        val omit = text.length - head.length - tail.length
        if (estimateTokens(head + ContextBudget.elidedNotice(omit) + tail) <= maxTokens) lo = mid else hi = mid - 1
    }
    // At least one character is kept, so the result can exceed maxTokens when even the notice
    // alone does not fit.
    val n = lo.coerceAtLeast(1)
    // With headRatio 0.6 and n = 10, the head keeps 6 characters and the tail keeps 4.
    val headN = (n * headRatio).toInt()
    val tailN = n - headN
    val head = text.take(headN)
    val tail = if (tailN > 0) text.takeLast(tailN) else ""
    val omit = text.length - head.length - tail.length
    return head + ContextBudget.elidedNotice(omit) + tail
}
