/*
 * Checks a pipe-separated write_chapter argument, then passes chapter name, volume and paragraphs
 * to the context's editor. It returns the editor's reply, or a message saying why it refused.
 */
package com.daltedex.novel.data.ai.agent

// 写入工具：把一章的正文整体换成给定的几段。用法：
//   write_chapter:章名|卷名|第一段|第二段|…   ——段落之间用 | 分隔，正文里不要出现 | 字符。
//
// 章不存在会新建。正文全空时拒绝执行，免得误清空整章。
class WriteChapterTool(private val ctx: AgentContext) : AgentTool {
    override val name = "write_chapter"
    override val description = "把某一章的正文换成你写的几段。参数：章名|卷名|第1段|第2段|…（段落之间用 | 分隔，正文里不要出现 | 字符）。章不存在会自动新建。例如 write_chapter:第七章|第一卷|天还没亮他就起了。|雾比昨天更浓。"

    override fun run(input: String): String {
        // A context without an editor is read-only, so nothing is written.
        val editor = ctx.editor ?: return "我现在只能读、不能改。"
        val parts = argParts(input)
        // For example, "第七章|第一卷" splits into 2 parts and is refused, while "第七章|第一卷|雾" gives 3.
        if (parts.size < 3) {
            return "参数不够。要写成：章名|卷名|正文（第一段和第二段之间也用 |）。现在书里有：${chapterCandidates(ctx.bookNow())}"
        }
        val chapter = parts[0].loc()
        if (chapter.isEmpty()) return "没说写哪一章。现在书里有：${chapterCandidates(ctx.bookNow())}"
        val volume = parts[1].trim()
        // Every part after the volume is a paragraph. Blank ones stay as long as one paragraph has
        // text.
        val paragraphs = parts.drop(2)
        if (paragraphs.all { it.isBlank() }) {
            return "正文是空的 —— 那会清空这一章。如果确实要清空，请明说。"
        }
        return editor.writeChapter(chapter, volume, paragraphs)
    }

    companion object {
        const val NAME = "write_chapter"
    }
}
