/*
 * Tool that renames or deletes a chapter through ctx.editor, reading chapter, action and new name
 * from the pipe-separated input.
 */
package com.daltedex.novel.data.ai.agent

// 改章节——改名 / 删除一章。参数：章名 ＋ 动作 ＋ 新名字。
class ChapterMetaTool(private val ctx: AgentContext) : AgentTool {
    override val name = NAME
    override val description = "改章节名或者删掉一章。参数：章名|动作|新名。动作两种 —— rename（改名，第三个参数是新名字）、delete（删掉，会进回收站，可以还原）。例如 chapter_meta:第七章|rename|渡口的雾"

    override fun run(input: String): String {
        // A null editor means this turn is read-only, so the tool refuses before parsing anything.
        val ed = ctx.editor ?: return "我现在只能读、不能改。"
        val parts = argParts(input, 3)
        if (parts.size < 2) return "参数不够。要写成：章名|rename|新名 或 章名|delete。"
        val target = parts[0].loc()
        // Action matching is case-insensitive after trimming; remove is accepted as delete, which
        // needs no third part.
        return when (parts[1].trim().lowercase()) {
            "rename" -> {
                val newName = parts.getOrElse(2) { "" }.trim()
                if (newName.isEmpty()) return "改名要给新名字：章名|rename|新名"
                ed.renameChapter(target, newName)
            }
            "delete", "remove" -> ed.deleteChapter(target)
            else -> "不认识的动作「${parts[1]}」。只能用 rename / delete。"
        }
    }

    companion object { const val NAME = "chapter_meta" }
}
