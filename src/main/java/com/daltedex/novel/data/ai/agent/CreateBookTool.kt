/*
 * A tool that creates a book from the trimmed input as its title through AppEditor, and replies
 * with usage text when the title is empty.
 */
package com.daltedex.novel.data.ai.agent

/**
 * 新建一部作品。
 */
class CreateBookTool(private val app: AppEditor?) : AgentTool {
    override val name: String get() = "create_book"
    override val description: String get() = "新建一部作品。参数就是书名，例如 create_book:临江雪。" +
        "书名里不要有竖线。"

    /**
     * input 是书名，去掉首尾空白后为空就提示用法；没有软件级权限时 app 为空。
     */
    override fun run(input: String): String {
        val title = input.trim()
        if (title.isEmpty()) return "没说书名。这样调：create_book:临江雪"
        // A null app and a null result from createBook both fall through to the no-permission
        // reply.
        val got = app?.createBook(title)
        if (got != null) return got
        return "现在建不了书（这个成员没有软件级权限）。"
    }

    companion object { const val NAME = "create_book" }
}
