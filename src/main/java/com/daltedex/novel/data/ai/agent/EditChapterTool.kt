/*
 * A tool that checks a pipe-separated edit request and forwards it to ctx.editor.editChapter.
 */
package com.daltedex.novel.data.ai.agent

/**
 * 改某章片段（不重写整章）：替换，插入，末尾追加。
 */
class EditChapterTool(private val ctx: AgentContext) : AgentTool {
    override val name: String get() = "edit_chapter"
    override val description: String get() =
        "改某一章的局部，不要整章重写时用它。参数：章名|动作|甲|乙。" +
        "动作三种 —— append（往章末加，甲是要加的文字）、replace（把甲这段旧文字换成乙）、" +
        "insert（在第甲段后面插入乙，甲是段号，0 表示插到最前面）。" +
        "例如 edit_chapter:第七章|append|他推开门。"

    /**
     * input 格式：章名|动作|甲|乙；至少要有章名和动作，缺的参数按空串处理。
     */
    override fun run(input: String): String {
        // With no editor in the context, the tool is read-only and refuses every edit.
        val editor = ctx.editor
            ?: return "我现在只能读、不能改。"
        val parts = argParts(input, 4)
        // At least three parts are needed here, so only the fourth can fall back to an empty
        // string through getOrElse.
        if (parts.size < 3) return "参数不够。要写成：章名|动作|内容，动作是 append / replace / insert。"
        val title = parts[0].loc()
        // The action is trimmed and lowercased, so " Replace " matches replace.
        val action = parts[1].trim().lowercase()
        val p1 = parts.getOrElse(2) { "" }
        val p2 = parts.getOrElse(3) { "" }
        if (action !in setOf("append", "replace", "insert"))
            return "不认识的动作「$action」。只能用 append / replace / insert。"
        // Only replace checks its first argument; append and insert pass a blank one on to the
        // editor.
        if (action == "replace" && p1.isBlank()) return "replace 要给被替换的原文。"
        return editor.editChapter(title, action, p1, p2)
    }

    companion object { const val NAME = "edit_chapter" }
}
