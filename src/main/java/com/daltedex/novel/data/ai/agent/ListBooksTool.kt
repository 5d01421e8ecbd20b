package com.daltedex.novel.data.ai.agent

/**
 * list_books —— 列出书架上的所有作品。
 */
class ListBooksTool(private val app: AppEditor?) : AgentTool {
    override val name = NAME
    override val description =
        "列出书架上的所有作品（书名、字数、章节数、是否完结）。想改哪本书之前先看这个。"

    /**
     * With a null app, this returns the no-permission message rather than a list.
     */
    override fun run(input: String): String =
        app?.listBooks() ?: "现在读不到书架（这个成员没有软件级权限）。"

    override fun note(output: String): String {
        // Each line that opens with a book title counts as one book, so the no-permission and
        // empty-shelf messages give no note.
        val books = output.lines().count { it.startsWith("《") }
        return if (books > 0) "$books 本" else ""
    }

    companion object { const val NAME = "list_books" }
}
