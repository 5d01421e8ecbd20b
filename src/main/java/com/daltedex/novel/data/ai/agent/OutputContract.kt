/*
 * Builds the instruction text that teaches a model the tag syntax for tool calls, author question
 * cards and action cards, for appending to a prompt. text() writes its sections in a fixed order:
 * a header, then the tool list only when tools is non-empty, then the ask-card rules always, then
 * the action-card section only when actions is non-empty, then four general rules always.
 * directWrite only changes wording inside the action section, so it has no effect when actions is
 * empty. Section numbers are fixed text, so an empty tools list makes the output start at section
 * 二.
 */
package com.daltedex.novel.data.ai.agent

/**
 * 输出规范说明书。
 *
 * 说明书讲的是三样东西：
 *  - 调工具 <tool>name:参数</tool>
 *  - 给作者的选择卡 <ask>…</ask>
 *  - 让稿子发生变化的推动作卡 <action>label:text</action>
 */
object OutputContract {

    /**
     * @param tools      可用的工具。空 = 不教工具。
     * @param actions    可用的动作卡。空 = 不教动作卡（只教作者卡）。
     * @param directWrite 助手是否有权**自己直接改稿子**。
     *   true  → 推动作卡只留给「改不了但想留下点什么」的场合；
     *   false → 说明动作卡要用户点了才执行，助手自己改不了稿子。
     */
    fun text(
        tools: List<AgentTool>,
        actions: Set<String> = Actions.All,
        directWrite: Boolean = false,
    ): String = buildString {
        // The two leading newlines keep this block apart from whatever prompt text it is appended
        // to.
        append(
            "\n\n【输出规范】\n" +
                "下面这些标签是这台机器唯一认得的写法。写错了用户看到的就是一堆尖括号。\n",
        )

        // —— 工具：列出每个可用工具的名字和说明 ——
        if (tools.isNotEmpty()) {
            append("\n一、调工具（在回复里独占一行）\n<tool>工具名:参数</tool>\n")
            append("参数不加引号、不加括号，冒号后面直接写内容。你能用的只有这几个：\n")
            // One line per tool, in list order; these are the only tool names the model is told
            // about.
            for (t in tools) append("· ${t.name} —— ${t.description}\n")
        }

        // —— 作者卡：始终写入 ——
        append(
            "\n二、问作者（缺一个不该由你定的信息时）\n" +
                "<ask>问题｜选项一｜选项二</ask>\n" +
                "· 问题写成一句能直接回答的话，给 2–4 个选项；\n" +
                "· 每个选项都是**能直接点的一句话**，不要写「其他」「再说」；\n" +
                "· 只在「这个决定本来就不该由你做」时问：人名、剧情走向、这段留不留；\n" +
                "· 不要拿它做礼貌性确认 —— 「需要我继续吗」不用问，做完就行。\n" +
                "· 问完之后**先停在这里**，你会在同一次回复里收到一条以「【用户回答】」开头的消息；\n" +
                "· 收到之后直接接着做，**不要把同一个问题再问一遍**，也不要复述他选了什么。\n" +
                "· **一次只问一个问题。** 不要在同一条回复里推两张提问卡；\n" +
                "· **能不问就别问。** 你已经能做的，先做完再汇报；只有「做完了他也得返工」的那种选择才值得停下来问。想清楚默认值再决定要不要问；\n" +
                "· **他一律可以不回答。** 他可能就是不想选 —— 那不是故障，不要换个说法把同一个问题再问一遍，也不要因此什么都不做。\n",
        )

        // —— 动作卡 ——
        if (actions.isNotEmpty()) {
            append("\n三、推动作卡（你想让稿子发生变化时）\n")
            // Only the paragraph about who may edit the draft depends on directWrite; the card
            // lines below are the same either way.
            if (directWrite) {
                append(
                    "你能**自己动手改稿**（用上面那些工具）。所以：\n" +
                        "· 要改就直接调工具改，不要指望用户去点一张卡；\n" +
                        "· 改完要 read_chapter 读回来确认，然后说**结果**（改了哪章、多少字）；\n" +
                        "· **没做过的事不许说做过。** 工具没返回成功，就不许写「已改好」；\n" +
                        "· 下面这些卡只留给「改不了但想留下点什么」的场合。\n",
                )
            } else {
                append(
                    "用户点一下才会真的执行。**你没有自己改稿子的权限** —— 所以不要写「我已经把这段插进第一章了」，那是谎话。\n",
                )
            }
            // Each card line appears only if its key is in actions. For example, {"save_library"}
            // yields the section header, the directWrite paragraph, the save_library line and the
            // one-card limit.
            if ("insert_text" in actions) {
                append("<action>insert_text:</action>　冒号后面直接写正文，可以分几行 → 收进用户当前停着的那一章末尾\n")
            }
            if ("save_library" in actions) {
                append("<action>save_library:</action>　冒号后面写那一条（一句设定、一个灵感、一句好话）→ 存进资料库\n")
            }
            if ("add_outline" in actions) {
                append("<action>add_outline:</action>　冒号后面第一行写标题、其余行写正文 → 新建一条大纲节点\n")
            }
            // This limit is written whenever the section exists, even when actions holds only
            // unknown keys and no card line was added.
            append("一次回复最多推一张动作卡 —— 两张摆在一起，用户会不知道该点哪个。\n")
        }

        // —— 通用规矩：始终写入 ——
        append(
            "\n四条硬规矩：\n" +
                "1. 标签必须独占一行；标签外面不要再解释一遍（「上面这张卡是……」）；\n" +
                "2. 标签里写的就是**最终要落进稿子的字**，不许写「（这里放正文）」这种占位；\n" +
                "3. 标签里的内容不要在正文里复述一次 —— 用户会看到两份；\n" +
                "4. 气泡是纯文本，不要用 Markdown（**、##、表格、代码块），会原样显示出来。\n",
        )
    }
}
