/*
 * A tool that moves a book, named by the trimmed input, to the recycle bin through AppEditor.
 */
package com.daltedex.novel.data.ai.agent

/** 把一部作品扔进回收站（不是直接删）。删之后可还原，但最好确认一下。 */
class DeleteBookTool(private val app: AppEditor?) : AgentTool {
    override val name: String get() = "delete_book"
    override val description: String get() = "把一部作品移到回收站（可以还原）。参数是书名。删之前最好先跟作者确认一次。"
    override fun run(input: String): String {
        val title = input.trim()
        if (title.isEmpty()) return "没说删哪一本。这样调：delete_book:临江雪"
        // A null app or a null result gives the no-permission reply.
        val got = app?.deleteBook(title)
        if (got != null) return got
        return "现在删不了书（这个成员没有软件级权限）。"
    }
    companion object { const val NAME = "delete_book" }
}
