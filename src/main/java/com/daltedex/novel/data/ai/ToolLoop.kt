/*
 * Runs a chat model in rounds and lets it call tools by writing tagged markers in plain text. Each
 * round streams the reply through a fresh RichFilter into the shared visible buffer. It then scans
 * the raw reply for up to three tool calls, runs them in order and sends their labelled results
 * back as the next user turn. The loop ends when a reply has no calls, after two rounds in a row
 * made only of repeated calls, or after MAX_ROUNDS. Cards found in each round's raw text are
 * collected once per title and kind, and a trailing ask card can pause the loop once for the
 * user's answer.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.ai.agent.Actions
import com.daltedex.novel.data.ai.agent.AgentTool
import java.io.IOException

/**
 * 工具调用循环 —— Agent 的心跳。
 *
 * 在用户的 OpenAI 兼容接口上实现，**不需要任何特定厂商的 function-calling 协议**：
 * 模型想调工具就在文本里写 `<tool>工具名: 参数</tool>`，runtime 执行后把结果灌回去，
 * 模型基于结果继续，直到模型不再发出 tool 标记 —— 它的最后一段纯文本就是一次停笔。
 */
object ToolLoop {

    /** 每轮模型最多能发出几个工具调用，超出的只执行前 3 个。 */
    const val TOOLS_PER_ROUND = 3

    /** 安全上限：防止模型反复调工具陷入死循环。 */
    const val MAX_ROUNDS = 12

    /** 一条命中即视为一次工具调用：工具名只允许字母和下划线，参数里不能出现 < 字符。 */
    private val toolCallRegex = Regex("<tool>\\s*([A-Za-z_]+)\\s*:\\s*([^<]*)</tool>")

    /**
     * @param turns 本次发给模型的对话轮次
     * @param tools 可调用的工具；为空时只做一次纯对话
     * @param onDelta 用户可见文本的实时回调（经 RichFilter 过滤）
     * @param onStep 每一步工具调用前后通知 UI 的步骤事件
     * @param awaitAnswer 模型停笔且留下 ask 卡片时调用，返回用户的回答；返回 null 则按原样收尾。
     * 整个循环只等一次，拿到回答就把它作为 user 轮接回去继续跑。
     * @return 用户可见的终稿和收集到的卡片
     */
    @Throws(IOException::class)
    fun run(
        relay: AiRelay,
        turns: List<ChatTurn>,
        tools: List<AgentTool>,
        onDelta: (String) -> Unit,
        onStep: (StepEvent) -> Unit = {},
        onUsage: (TokenUsage) -> Unit = {},
        // 只收白名单内的卡片指令
        allowedActions: Set<String> = Actions.All,
        onCard: (AgentCard) -> Unit = {},
        awaitAnswer: ((AgentCard) -> String?)? = null,
        // 调用方自带的流式接口；为空或返回 null 时走 AiClient.streamChat
        stream: ((List<ChatTurn>, onDelta: (String) -> Unit, onUsage: (TokenUsage) -> Unit) -> String?)? = null
    ): LoopResult {
        // shown = 用户最终看到的内容，流式增量只往这里追加。
        val shown = StringBuilder()
        // 本次对话收集到的卡片，按标题 + 类型去重
        val cards = ArrayList<AgentCard>()
        /** 把过滤后的可见文本追加到 shown，并实时回调给 UI。 */
        fun show(s: String) {
            // Empty pieces are dropped, so onDelta never receives an empty string.
            if (s.isEmpty()) return
            shown.append(s)
            onDelta(s)
        }

        /** 从整轮原文里取出白名单内的卡片，按标题 + 类型去重后收下并通知 UI。 */
        fun harvest(original: String) {
            // The de-duplication spans every round, so the first card with a given title and kind
            // wins and onCard fires once for it.
            for (card in parseCards(original).allowedBy(allowedActions)) {
                if (cards.any { it.title == card.title && it.kind == card.kind }) continue
                cards.add(card)
                onCard(card)
            }
        }

        /** 流式调用包装：有调用方 stream 先走它（返回 null 则退回 AiClient）。 */
        fun callModel(msgs: List<ChatTurn>, onUsage: (TokenUsage) -> Unit, onDelta: (String) -> Unit): String {
            // A caller stream that returns null falls through to AiClient with the same callbacks.
            if (stream != null) { stream(msgs, onDelta, onUsage)?.let { return it } }
            return AiClient.streamChat(relay.baseUrl, relay.apiKey, relay.model, msgs, onDelta, onUsage)
        }

        // 没有工具可用：纯对话一次出稿，原文留给 harvest 取卡片。
        if (tools.isEmpty()) {
            val raw = StringBuilder()
            val f = RichFilter { show(it) }
            // raw keeps the unfiltered reply because cards are parsed from the original text,
            // while only the filter's output reaches shown.
            callModel(turns, onUsage) { d -> raw.append(d); f.feed(d) }
            f.end()
            harvest(raw.toString())
            // If the reply left nothing visible, fallbackIfBlank puts a hint into shown and
            // returns it.
            return LoopResult(fallbackIfBlank(shown).trim(), cards)
        }

        // 注册表：name → tool。同名以后注册的为准。
        val registry = LinkedHashMap<String, AgentTool>()
        // A later tool with the same name replaces the earlier one. Key order still follows first
        // insertion, and that order is used in the unknown-tool message.
        tools.forEach { registry[it.name] = it }

        // 当前 messages —— 我们会在循环里追加 assistant + user(工具结果)
        val msgs = turns.toMutableList()
        // 同一（工具名 + 参数）只真跑一次，重复调用只回提示
        val seen = HashMap<String, String>()
        // 是否已经等过一次用户回答
        var pushedToDo = 0
        // 连续全是重复调用的轮数
        var emptyRounds = 0

        // Each round makes one model call, and the round index feeds the remaining-calls count
        // sent to the model.
        for (round in 0 until MAX_ROUNDS) {
            if (round > 0) onStep(StepEvent.Think("再想一想"))

            // The filter is created per round and ended after that round's stream.
            val richF = RichFilter { show(it) }   // 每轮一个新滤镜，状态不跨轮
            // text is the full reply, used for tool scanning and card harvesting.
            val text = callModel(msgs, onUsage) { d ->
                richF.feed(d)
            }
            richF.end()

            // 扫 <tool>...</tool> 标记——只取前 TOOLS_PER_ROUND 条，按出现顺序执行
            val calls = toolCallRegex.findAll(text).take(TOOLS_PER_ROUND)
                .map { it.groupValues[1] to it.groupValues[2].trim() }
                .toList()

            // 收下这一轮原文里的卡片
            harvest(text)

            // 模型决定停笔 —— 它的最后这一段文本即为终稿
            if (calls.isEmpty()) {
                // 停笔时留了 ask 卡片：等用户回答后把答案接回去继续。只等一次，最后一轮不等。
                val ask = parseCards(text).allowedBy(allowedActions)
                    .lastOrNull { it.kind == "ask" }
                // The pause needs an ask card, a callback, no earlier wait, and a round left to
                // continue into. With MAX_ROUNDS 12, round 11 never waits.
                if (ask != null && awaitAnswer != null && pushedToDo == 0 && round < MAX_ROUNDS - 1) {
                    onStep(StepEvent.Think("等你回答"))
                    // awaitAnswer is called synchronously, so the loop blocks until it returns.
                    val pick = awaitAnswer(ask)
                    if (pick != null) {
                        // 把模型这一轮的话作为 assistant 轮 + 回答作 user 轮，顺着循环往下做。
                        msgs.add(ChatTurn("assistant", text))
                        // The model's question and the user's answer are appended, and the next
                        // round continues from them.
                        msgs.add(ChatTurn("user", "【用户回答】$pick\n这是用户对你刚才那个问题的回答。接着往下做，不要把这个选项再问一遍。"))
                        pushedToDo = 1
                        continue
                    }
                }
                // The result is everything shown across all rounds, not only this round's text.
                return LoopResult(fallbackIfBlank(shown).trim(), cards)
            }

            // 逐条执行这一轮的工具调用，前后推送 UI 步骤（start/done）。
            val results = StringBuilder()
            var deduped = 0
            // Calls run one after another in the order they appear in the reply.
            for ((name, arg) in calls) {
                // The argument was already trimmed, so "read_chapter: 3" and "read_chapter:3 "
                // share the key "read_chapter|3".
                val key = "$name|$arg"
                val tool = registry[name]
                val resultText: String
                // An unknown tool is neither recorded in seen nor counted as a repeat, so a round
                // containing it resets emptyRounds.
                if (tool == null) {
                    onStep(StepEvent.Start("调 $name"))
                    resultText = "没有叫 $name 的工具。可用的只有：${registry.keys.joinToString("、")}"
                    onStep(StepEvent.Done(""))
                } else if (seen.containsKey(key)) {
                    // 已经跑过的同一查询：不再执行，只提醒模型往下做
                    deduped++
                    onStep(StepEvent.Start("调 $name"))
                    onStep(StepEvent.Done("刚查过"))
                    resultText = "（这一步刚刚已经做过了，结果就是上面那条「$name」的返回。" +
                        "\n不要重复调它 —— 直接用手上的材料往下做：该写就写，该答就答。）"
                } else {
                    // 新查询：跑工具，出错时把错误当结果，记下结果。
                    onStep(StepEvent.Start(startText(name, arg)))
                    // An exception becomes the result text, so the model sees the error instead of
                    // the loop failing.
                    resultText = runCatching { tool.run(arg) }.getOrElse { "工具 $name 出错：${it.message ?: "未知错误"}" }
                    // If note throws, the step ends with an empty label.
                    onStep(StepEvent.Done(runCatching { tool.note(resultText) }.getOrDefault("")))
                    // Error results are stored too, so repeating a failing call counts as a
                    // repeat.
                    seen[key] = resultText
                }
                // 结果带标签拼进下一条 user 消息。
                results.append("【工具结果 · ").append(name); if (arg.isNotEmpty()) results.append("（").append(arg).append("）"); results.append("】\n").append(resultText.trim()).append("\n\n")
            }

            // Example: a round with two calls that both hit seen gives deduped 2, which equals
            // calls.size.
            if (deduped == calls.size && seen.isNotEmpty()) {
                // 这一轮全是查已经查过的东西 —— 模型陷进了循环。
                // 第一次：把"再查也没用"的提示灌回，再给它一轮机会动笔；
                // 第二次还在空转：直接交给用户说清楚。
                if (++emptyRounds >= 2) {
                    // Reached on the second consecutive all-repeat round. Any round with a new or
                    // unknown call resets the count.
                    show("\n\n—— 它连着几轮都在查同样的东西，没能往下推进。\n" +
                        "可以直接告诉它「不用再查了，按已经读到的写」，或者把要求说得更具体一点。")
                    // shown already holds the notice, so no blank fallback is needed.
                    return LoopResult(shown.toString().trim(), cards)
                }
                // This round's collected results are discarded, and only the stop instruction is
                // sent back.
                msgs.add(ChatTurn("assistant", text))
                msgs.add(ChatTurn("user", "你刚刚调用的工具和之前**完全一样**，没有拿到任何新信息。\n" +
                    "现在必须停止查资料，直接用已经读到的内容回答或动手。\n" +
                    "如果确实材料不够，就用一句话说明缺什么，不要再调工具。"))
                continue
            }
            emptyRounds = 0

            // 把模型这一轮的话作为 assistant 轮，工具结果加上继续推进的提示作为 user 轮。
            msgs.add(ChatTurn("assistant", text))
            // The remaining count for round 0 is 11, for round 10 is 1 and for round 11 is 0.
            val consume = results.toString().trim() +
                "\n\n以上是工具结果。现在按你被要求的方式继续往下做 ——该写就写，该答就答，不要停在「我已经读完了」。" +
                "如果确实还需要别的材料，可以再调一次工具（还剩 ${MAX_ROUNDS - 1 - round} 次）。"
            msgs.add(ChatTurn("user", consume))
        }

        // 轮数用完还没停笔：追加提示后把已有内容作为终稿。
        show("\n\n—— 它连着查了 $MAX_ROUNDS 轮还在找材料，没开始动笔。" +
            "可以直接告诉它「不用再查了，就按已读到的写」，或者把它要接的那一章说清楚。")
        // Reached only when all MAX_ROUNDS rounds ended with tool calls or repeats.
        return LoopResult(shown.toString().trim(), cards)
    }

    /**
     * This changes the caller's buffer, so shown also ends up holding the hint.
     */
    private fun fallbackIfBlank(shown: StringBuilder): String {
        if (shown.isNotBlank()) return shown.toString()
        // 没有可见内容时补一行提示。
        val hint = "（它只说了要去查，没交出东西 —— 再问一次，或者先把要接的那一章点开）"
        shown.append(hint)
        return hint
    }

    /** 工具起手前一行短句 —— 用户还没等到结果，先让人看到"它在干什么"。 */
    private fun startText(name: String, arg: String): String = when (name) {
        "read_chapter" -> "读「${arg.ifBlank { "未指定章节" }}」"
        "search_book" -> "在书里搜「${arg.ifBlank { "空关键词" }}」"
        else -> "调用 $name"
    }

    // 从一段回复里捡出所有的 <ask> / <action> 卡片。
    // <ask> 用 | 或 ｜ 分段：第一段是问题，后面最多取四个选项；
    // <action> 写成「动作名:内容」，冒号可以是半角或全角。
    fun parseCards(raw: String): List<AgentCard> {
        // All ask cards come before all action cards in the output, whatever their order in the
        // text.
        val out = mutableListOf<AgentCard>()

        // The lazy [\s\S]*? spans newlines and stops at the nearest closing tag, so each tag pair
        // yields one match.
        val askPattern = Regex("<ask>([\\s\\S]*?)</ask>")
        val actionPattern = Regex("<action>([\\s\\S]*?)</action>")
        askPattern.findAll(raw).forEach { match ->
            val parts = match.groupValues[1].split('|', '｜').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isNotEmpty()) {
                out.add(
                    AgentCard(
                        kind = "ask",
                        title = parts.first(),
                        options = parts.drop(1).take(4)
                    )
                )
            }
        }

        actionPattern.findAll(raw).forEach { match ->
            val body = match.groupValues[1].trim()
            // The first colon, half-width or full-width, ends the action name. A leading colon
            // gives 0 and is rejected.
            val colon = body.indexOfFirst { it == ':' || it == '：' }
            if (colon > 0) {
                val action = body.substring(0, colon).trim()
                // Literal backslash-n and backslash-t sequences become a real newline and tab.
                val content = body.substring(colon + 1).trim().replace("\\n", "\n").replace("\\t", "\t")
                if (action.isNotEmpty() && content.isNotEmpty()) {
                    // body is capped at 120 characters for display, while payload keeps the full
                    // content.
                    out.add(
                        AgentCard(
                            kind = "action",
                            title = actionLabel(action),
                            body = content.take(120),
                            action = action,
                            payload = content
                        )
                    )
                }
            }
        }
        return out
    }

    /**
     * Any action name outside these three gets the generic label.
     */
    fun actionLabel(action: String): String = when (action) {
        "insert_text" -> "把这段写进正文"
        "save_library" -> "存进资料库"
        "add_outline" -> "加进大纲"
        else -> "执行这个动作"
    }

    // 不让模型越权——动作卡只保留允许集合里的动作，其他卡片原样保留。
    fun List<AgentCard>.allowedBy(actions: Set<String>): List<AgentCard> =
        this.filter { it.kind != "action" || it.action in actions }
}
