/*
 * Parses an old|new book-name pair and hands it to the app editor for renaming.
 */
package com.daltedex.novel.data.ai.agent

/** member 的 `rename_book`：给作品改名。 */
class RenameBookTool(private val app: AppEditor?) : AgentTool {
    override val name = "rename_book"
    override val description = "给作品改名。参数是「旧名|新名」，例如 rename_book:临江雪|临江仙。"

    override fun run(input: String): String {
        val parts = input.split('|')
        if (parts.size < 2) return "参数要写成「旧名|新名」，例如 rename_book:临江雪|临江仙"
        val oldName = parts[0].trim()
        // Everything after the first bar becomes the new name, so "a|b|c" renames a to "b|c". A
        // null editor or a null result gives the no-permission reply.
        val newName = parts.drop(1).joinToString("|").trim()
        if (oldName.isEmpty() || newName.isEmpty()) return "旧名和新名都要写。"
        return app?.renameBook(oldName, newName) ?: "现在改不了书名（这个成员没有软件级权限）。"
    }

    companion object { const val NAME = "rename_book" }
}
