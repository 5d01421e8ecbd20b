/*
 * Moves a chapter to another volume and position by parsing "chapter|volume|position" and passing
 * the parts to the editor, which produces the reply text.
 */
package com.daltedex.novel.data.ai.agent

/**
 * move_chapter —— 把一章挪到另一卷,或者换个位置。
 */
class MoveChapterTool(private val ctx: AgentContext) : AgentTool {
    override val name = NAME
    override val description =
        "把一章挪到另一卷、或换个位置。参数：章名|目标卷名|位置。位置从 0 开始，-1 表示放到卷末。例如 move_chapter:第四章|第二卷|0"

    override fun run(input: String): String {
        val editor = ctx.editor ?: return "我现在只能读、不能改。"
        val a = argParts(input, 3)
        if (a.size < 2) return "参数不够。要写成：章名|目标卷名|位置。"
        val title = a[0].loc(); val book = a[1].trim()
        // A missing or non-numeric position becomes -1, which the description says means the end
        // of the volume.
        val idx = (a.getOrElse(2) { "-1" }).trim().toIntOrNull() ?: -1
        return editor.moveChapter(title, book, idx)
    }

    companion object { const val NAME = "move_chapter" }
}
