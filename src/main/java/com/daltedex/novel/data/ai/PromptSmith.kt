/*
 * Rewrites a vague author request into at most three sendable prompts by making one
 * system-plus-user request through AiClient.streamChat and parsing the full reply it returns.
 * candidates trims and length-checks the input, puts any hint first as background, and hands token
 * usage to the caller. parse tries the tool form first, then candidate tags, then numbered lines,
 * and clean strips label prefixes, matching quotes and inner line breaks from each hit.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.TokenUsage

/**
 * One-shot that turns the author's raw, vague request into clean,
 * directly-sendable prompts. The model is asked to reply with
 * `<tool>emit_prompts:a ||| b ||| c</tool>` and nothing else.
 */
object PromptSmith {

    /** Shortest trimmed input worth rewriting. */
    const val MIN_INPUT = 2

    /** How many candidates are returned at most. */
    const val MAX = 3

    /**
     * Asks for exactly three distinct candidates in one tool tag, separated by |||, which is the
     * split that parse applies first.
     */
    private val SystemPrompt = """
        你是一个提示词工程师。作者在写小说，他要对 AI 说的话现在很含糊，你负责把它改清楚。

        你要输出的不是「解释」，是**可以直接发出去的成品指令**。每条成品必须满足：
        · 第一人称对 AI 说话，去掉「帮我」「能不能」这类客套；
        · 说清要 AI 做什么、以什么身份做、看哪部分材料、输出成什么形状（几段/几点/多长）；
        · 保留作者原本的意图，不许替他换一个话题；
        · 具体、可执行，不含「精彩」「有张力」这类空话。

        必须给出 3 条候选，方向要**真的不同**（例如：一条偏挑毛病、一条偏给方案、一条偏问问题），
        不要三条同义改字。

        格式（必须照做，不要在标签外面写任何解释）：
        <tool>emit_prompts:候选一 ||| 候选二 ||| 候选三</tool>

        单个候选内部不要换行，不要编号，不要加引号。三条之间只用 ||| 分隔。
    """.trimIndent()

    fun candidates(relay: AiRelay, raw: String, hint: String = "", onUsage: (TokenUsage) -> Unit = {}): List<String> {
        val draft = raw.trim()
        // For example, " a " trims to "a", whose length 1 is below 2, so no request is made.
        if (draft.length < MIN_INPUT) return emptyList()
        val user = buildString {
            if (hint.isNotBlank()) append("（背景：").append(hint).append("）\n")
            append("作者原本要说的是：\n").append(draft)
        }
        val reply = AiClient.streamChat(
            relay.baseUrl, relay.apiKey, relay.model,
            listOf(ChatTurn("system", SystemPrompt), ChatTurn("user", user)),
            {},
            onUsage,
        )
        return parse(reply)
    }

    // Tolerant parse: the tool form first, then <candidate> tags, then a numbered list.
    private val ToolCall = Regex("""<tool>\s*emit_prompts\s*:\s*([\s\S]*?)</tool>""")
    private val TagCall = Regex("""<candidate>\s*([\s\S]*?)\s*</candidate>""")
    /**
     * (?m) makes ^ and $ match per line, so "1. a" and "2） b" on separate lines yield "a" and "b".
     */
    private val Numbered = Regex("""(?m)^\s*\d+\s*[.、)）]\s*(.+)$""")

    fun parse(reply: String): List<String> {
        ToolCall.find(reply)?.let {
            // Empty pieces from a stray or trailing ||| are dropped; if none remain, parsing falls
            // through to tags.
            val parts = it.groupValues[1].split("|||").map { p -> p.trim() }.filter { p -> p.isNotEmpty() }
            if (parts.isNotEmpty()) return parts.take(MAX).map(::clean)
        }
        TagCall.findAll(reply).map { it.groupValues[1] }.filter { it.isNotBlank() }.toList()
            .takeIf { it.isNotEmpty() }?.let {
                return it.take(MAX).map(::clean)
            }
        Numbered.findAll(reply).map { it.groupValues[1] }.filter { it.isNotBlank() }.toList()
            .takeIf { it.isNotEmpty() }?.let {
                return it.take(MAX).map(::clean)
            }
        return emptyList()
    }

    /**
     * Prefixes go before quotes, so "提示词：“写一段”" ends as "写一段"; inner line breaks become single
     * spaces.
     */
    private fun clean(s: String): String = s.trim()
        .removePrefix("提示词：").removePrefix("提示词:")
        .removePrefix("优化后：").removePrefix("优化后:")
        .trim()
        .removeSurrounding("\"").removeSurrounding("“", "”").removeSurrounding("「", "」")
        .replace(Regex("\\s*\\n\\s*"), " ")
        .trim()
}
