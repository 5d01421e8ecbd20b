/*
 * Compresses older chat messages into one model-written summary while keeping the newest four
 * messages verbatim. shouldCompact is a cheap local check. It estimates tokens for the messages
 * between the stored boundary and the recent tail. compact renders up to 40 of those messages,
 * together with any previous summary, into a prompt. It sends that prompt to the configured model
 * and returns either a new Compact or a Skip reason. The caller should store the returned Compact
 * and pass it back as old next time, so the boundary keeps moving forward.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.estimateTokens

/**
 * 对话压缩：把较早的消息交给模型压成一段摘要，最近几条保留原文。
 */
object Compactor {

    /** 摘要最多保留的字数。 */
    private const val SUMMARY_MAX_CHARS = 900

    /** 估算 token ≥ 这个数才值得压。 */
    const val TRIGGER_TOKENS = 2400

    /** 最近这么多条保留原文，不进摘要。 */
    const val KEEP_RECENT = 4

    /** 一次最多压这么多条，更多的下次再压。 */
    const val MAX_MESSAGES = 40

    /**
     * 现在该不该压？纯本地估算，不调模型。
     */
    fun shouldCompact(messages: List<Message>, compact: Compact): Boolean {
        val upto = compact.effectiveUpto(messages.size)
        // With four or fewer messages past the boundary, everything left belongs to the kept tail,
        // so there is nothing to compress.
        if (messages.size - upto <= KEEP_RECENT) return false
        val end = messages.size - KEEP_RECENT
        var tokens = 0L
        // The loop sums only the eligible range and returns as soon as the threshold is reached.
        // For example, with 10 messages and upto 2, it scans indices 2 to 5.
        for (i in upto until end) {
            tokens += estimateTokens(messages[i].text)
            if (tokens >= TRIGGER_TOKENS) return true
        }
        return false
    }

    /**
     * Ok carries the Compact to store. Skip carries a user-facing reason, and the old Compact
     * stays in effect.
     */
    sealed interface Outcome {
        data class Ok(val compact: Compact) : Outcome
        data class Skip(val reason: String) : Outcome
    }

    /**
     * 把 `upto` 到 `size - KEEP_RECENT` 这一段（一次最多 [MAX_MESSAGES] 条）压成摘要，
     * 用的是用户配置的那家模型。
     */
    fun compact(
        messages: List<Message>,
        old: Compact,
        relay: AiRelay,
        onUsage: (TokenUsage) -> Unit = {},
    ): Outcome {
        if (relay.baseUrl.isBlank() || relay.model.isBlank()) {
            return Outcome.Skip("还没配文本通道 —— 压缩也要用一次模型")
        }
        val upto = old.effectiveUpto(messages.size)
        // 最近 KEEP_RECENT 条不进摘要
        val end = (messages.size - KEEP_RECENT).coerceAtLeast(upto)
        if (end <= upto) return Outcome.Skip("能压的还不够 5 条 —— 再聊几轮才有得压")
        // Example: with size 60 and upto 0, end is 56, so messages 0 to 39 are taken. The other 16
        // wait for a later call.
        val slice = messages.subList(upto, (upto + MAX_MESSAGES).coerceAtMost(end))
        if (slice.isEmpty()) return Outcome.Skip("没有可压的内容")

        val body = render(slice)
        if (body.isBlank()) return Outcome.Skip("这段对话里没有正文可压")

        // The old summary is included so the model extends it. The result replaces it and covers
        // everything up to the new boundary.
        val user = buildString {
            if (old.summary.isNotBlank()) {
                appendLine("这是之前已经写好的摘要，接着它往下写：")
                appendLine(old.summary)
                appendLine()
            }
            append("下面是这场对话里接下来的 ")
            append(slice.size)
            append(" 条：")
            appendLine()
            appendLine()
            append(body)
            appendLine()
            appendLine()
            append(INSTRUCTION)
        }

        // Failures are caught here and become a Skip below. The chunk callback ignores partial
        // text, and the returned string is used as the whole reply.
        val result = runCatching {
            AiClient.streamChat(
                relay.baseUrl, relay.apiKey, relay.model,
                listOf(
                    ChatTurn("system", SYSTEM),
                    ChatTurn("user", user),
                ),
                { /* 压缩不流式，等整句回来 */ },
                onUsage,
            )
        }
        val summary = result.getOrNull()?.trim().orEmpty()

        if (summary.isBlank()) {
            val why = result.exceptionOrNull()?.message?.take(80).orEmpty()
            return Outcome.Skip(if (why.isBlank()) "模型这次没回话，再点一次试试" else "没压成：$why")
        }
        // A reply shorter than 20 characters is treated as a failed attempt.
        if (summary.length < 20) {
            return Outcome.Skip("模型只回了 ${summary.length} 个字，太短了，再点一次")
        }
        // The boundary advances by exactly the messages summarized. The summary is cut to 900
        // characters even though the prompt asks for at most 600.
        return Outcome.Ok(
            Compact(upto = upto + slice.size, summary = summary.take(SUMMARY_MAX_CHARS), at = System.currentTimeMillis())
        )
    }

    // ── 渲染原文 ────────────────────────────────────────────────
    // 工具卡只写标题（提问卡带上选项），不带卡片正文。

    private fun render(slice: List<Message>): String =
        slice.joinToString("\n") { m ->
            val who = if (m.fromUser) "作者" else m.by.ifBlank { "助理" }
            val cards = if (m.cards.isEmpty()) "" else m.cards.joinToString("；") { renderCard(it) }
            "$who：${m.text.trim()}$cards"
        }

    /**
     * Ask cards list their options, and other cards record whether the author acted on them.
     */
    private fun renderCard(c: AgentCard): String = when (c.kind) {
        "ask" -> "（它问过「${c.title}」${if (c.options.isEmpty()) "" else "，选项：${c.options.joinToString("、")}"}）"
        else -> if (c.done) "（推过「${c.title}」，作者已经点了）" else "（推过「${c.title}」，作者还没点）"
    }

    // ── 提示词 ──────────────────────────────────────────────────

    private const val SYSTEM =
        "你是一个对话压缩器。你的唯一任务是把一段对话压成简短的中文摘要。" +
            "不要寒暄，不要评价，不要用 Markdown，直接给摘要正文。"

    private const val INSTRUCTION =
        """
把这整段对话压成一段不超过 600 字的中文摘要，必须写清四件事：
1. 作者在做什么（这部作品、这一轮的目标）；
2. 已经定下的事：人名、地名、情节走向、篇章安排，以及作者明确否决过的方向；
3. 已经做完的事：改过哪一章、建过哪条大纲、写过什么；
4. 还没做完的事：作者提过但还没落地的要求。

只写这四件事，按顺序分段。不要写"用户问""AI 回答"这种过程描述，
不要复述原话，不要客套，不要加标题以外的解释。
"""
}
