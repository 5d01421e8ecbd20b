package com.daltedex.novel.data.ai.agent

/**
 * list_book —— 看这本书是怎么分卷、分章的。
 *
 * 动手改之前先看:每一卷里有哪些章,各多少字。
 */
class ListBookTool(private val ctx: AgentContext) : AgentTool {
    override val name = NAME
    override val description =
        "列出这本书的目录：每一卷下面有哪些章、各多少字。不带参数，例如 list_book:。动手改之前先看它，确认章名和卷名。"

    /**
     * With no editor, this reports read-only instead of listing.
     */
    override fun run(input: String): String =
        ctx.editor?.listBook() ?: "我现在只能读、不能改。"

    companion object { const val NAME = "list_book" }
}
