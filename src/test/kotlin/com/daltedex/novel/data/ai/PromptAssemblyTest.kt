/*
 * Checks that PromptAssembly keeps an oversized context within its token budget by cutting out the
 * middle, keeping both ends and an omission marker, and that a blank context adds no turn.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.estimateTokens
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class PromptAssemblyTest {
    @Test
    fun anOverLongContextIsClippedInTheMiddle() {
        val context = "开头" + "雾".repeat(20_000) + "结尾"
        val turns = PromptAssembly.assemble("体例", "参考：", context, emptyList(), "写", contextBudget = 500)

        // The rules get one system turn and the context a second, headed by the given prefix,
        // followed by the user turn.
        assertEquals(listOf("system", "system", "user"), turns.map { it.role })
        val ctx = turns[1].content.removePrefix("参考：\n\n")
        assertTrue(ctx.startsWith("开头") && ctx.endsWith("结尾") && "……（此处省略" in ctx)
        assertTrue(estimateTokens(ctx) <= 500)
        // A blank context adds no context turn at all.
        assertEquals(2, PromptAssembly.assemble("体例", "参考：", " ", emptyList(), "写").size)
    }
}
