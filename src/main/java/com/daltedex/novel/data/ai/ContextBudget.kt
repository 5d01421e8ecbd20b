/*
 * Fixed size limits for assistant context and history, plus an elision marker.
 */
package com.daltedex.novel.data.ai

/**
 * 助理上下文的体量上限。
 */
object ContextBudget {
    const val CONTEXT = 6000

    const val HISTORY = 4000

    /**
     * 原文被省略时插入的提示，注明省略了多少字。
     */
    fun elidedNotice(chars: Int): String = "\n\n……（此处省略 $chars 字原文）\n\n"
}
