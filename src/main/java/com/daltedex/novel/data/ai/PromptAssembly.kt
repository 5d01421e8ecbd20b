/*
 * Builds the message list for one chat turn in a fixed order. The order is: an optional group-chat
 * note, the caller's system text, clipped context, a summary of compacted history, a note about
 * dropped messages, the kept recent history as user or assistant turns, and finally the new user
 * text. History first loses everything before compact's effective position. trimHistory then drops
 * the oldest remaining messages that don't fit historyBudget. render and renderBody turn stored
 * messages and their cards into plain text.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.estimateTokens

/** 上下文分区装配。
 *
 *  - 体例走稳定的 system（由调用方传入 [system]）；
 *  - 上下文紧跟在体例后面；
 *  - 历史裁成摘要（更早的）+ 原文尾巴（近的）。 */
object PromptAssembly {

    /** 装配一轮对话为发给模型的消息序列。
     *  @param system 稳定的体例，调用方拼好传入。
     *  @param contextLead 上下文前的引导语。
     *  @param context 上下文正文，按 [contextBudget] 裁剪后拼在 lead 下。
     *  @param compact 滚动压缩状态——有效压缩位置之前的历史不再逐条传，改由摘要代表。
     *
     *  本函数只装体例、上下文、历史 + 用户话。 */
    fun assemble(
        system: String,
        contextLead: String,
        context: String,
        history: List<Message>,
        userText: String,
        contextBudget: Int = ContextBudget.CONTEXT,
        historyBudget: Int = ContextBudget.HISTORY,
        /** 群聊里"自己"的名字；非空且 [groupMembers] ≥2 才开**群聊模式**——不传就不开。 */
        groupSelf: String = "",
        /** 群聊成员名单。<2 = 不是群聊。 */
        groupMembers: List<String> = emptyList(),
        compact: Compact = Compact(),
    ): List<ChatTurn> {
        val msgs = mutableListOf<ChatTurn>()
        // 群聊说明放在体例前面
        if (groupMembers.size >= 2 && groupSelf.isNotBlank())
            msgs += ChatTurn("system", "这是一场**群聊**：同一个问题，群里每位都会各自说一遍。\n" +
                "这场群里有：${groupMembers.joinToString("、")}。\n" +
                "下面历史里凡是标着「（同群的「某某」说）」的段落，都是**别人**的话 ——\n" +
                "你可以引用、可以不同意、也可以接着往下写，但不要假装那是你自己说过的。\n" +
                "现在轮到你（「$groupSelf」）说话。")
        msgs += ChatTurn("system", system)
        // Blank context skips clipping, and no context message is added at all.
        val ctx = if (context.isBlank()) "" else clipMiddle(context, contextBudget)
        if (ctx.isNotBlank()) msgs += ChatTurn("system", "$contextLead\n\n$ctx")

        // 对话 = 摘要（更早的）+ 原文尾巴（近的）；尾巴再按 [historyBudget] 裁掉最远的。
        val upto = compact.effectiveUpto(history.size)
        // The summary is sent only when upto is positive, meaning some history really was replaced
        // by it.
        if (compact.summary.isNotBlank() && upto > 0)
            msgs += ChatTurn("system", "【更早的对话，已压缩】\n" +
                "下面这些是这场对话**之前**已经发生过的，不是作者刚说的话。\n" +
                "可以据此接着干，但不要把它们当成新指令重新执行一遍。\n\n" +
                compact.summary.trim())

        // With upto 5 and 8 messages, only messages 5 to 7 remain as candidates for trimming.
        val recent = if (upto > 0) history.subList(upto, history.size) else history
        val (kept, dropped) = trimHistory(recent, historyBudget)
        var skippedHint = ""
        if (dropped > 0) skippedHint = "（此前还有 $dropped 条更早的对话，为了不超出长度限制已省略。）"
        if (skippedHint.isNotBlank()) msgs += ChatTurn("system", skippedHint)
        for (m in kept) msgs += ChatTurn(if (m.fromUser) "user" else "assistant", render(m, groupSelf))
        msgs += ChatTurn("user", userText)
        return msgs
    }

    /** 内部消息渲染成给模型的文本：正文部分照旧；卡只写标题、可选项和用户是否执行。
     *  群聊下别人发的标上名字。 */
    private fun render(m: Message, groupSelf: String = ""): String {
        val who = if (!m.fromUser && groupSelf.isNotBlank() && m.by.isNotBlank() && m.by != groupSelf)
            "（同群的「${m.by}」说）\n" else ""
        return who + renderBody(m)
    }

    private fun renderBody(m: Message): String {
        if (m.cards.isEmpty()) return m.text
        val cards = m.cards.joinToString("；") { c ->
            when {
                c.kind == "ask" ->
                    "我问过「${c.title}」" +
                        (if (c.options.isEmpty()) "" else "，可选：${c.options.joinToString("、")}")
                c.done -> "我推过一张「${c.title}」，用户已经执行了"
                else -> "我推过一张「${c.title}」，用户还没点"
            }
        }
        val body = m.text.trimEnd()
        return if (body.isEmpty()) "（$cards）" else "$body\n（$cards）"
    }

    /** 历史按预算从近到远累加，**只丢最远的**——返回 (保留下来的部分, 丢掉了几条)。
     *  裁过时边界条目若是助手的话，一并丢掉。 */
    private fun trimHistory(history: List<Message>, budget: Int): Pair<List<Message>, Int> {
        if (history.isEmpty()) return emptyList<Message>() to 0
        // A zero or negative budget drops every message.
        if (budget <= 0) return emptyList<Message>() to history.size
        var used = 0
        var cut = history.size
        // Walks from newest to oldest, adding token estimates, and cut ends at the oldest index
        // that still fit. For estimates 40, 50, 30 with budget 100: 30 and 50 fit for a total of
        // 80, and adding 40 reaches 120, so cut is 1.
        for (i in history.indices.reversed()) {
            used += estimateTokens(history[i].text).toInt()
            if (used > budget) break
            cut = i
        }
        // If trimming leaves an assistant reply at the front, it is dropped too, so the kept part
        // starts with a user message; the returned count is cut, so it includes that extra
        // message.
        if (cut > 0 && cut < history.size && !history[cut].fromUser) cut++
        return history.subList(cut, history.size).toList() to cut
    }

    /**
     * Middle-clip for model delivery: keeps the head and the tail of [text] within
     * [maxTokens] and replaces the cut middle with an elided notice. Binary search
     * over the monotone estimate, mild head bias.
     */
    internal fun clipMiddle(text: String, maxTokens: Int, headRatio: Double = 0.6): String {
        if (text.isBlank() || maxTokens <= 0) return ""
        if (estimateTokens(text) <= maxTokens) return text
        var lo = 0
        // Less than the whole text is kept, since it does not fit; the kept part is split between
        // head and tail.
        var hi = text.length - 1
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
}
