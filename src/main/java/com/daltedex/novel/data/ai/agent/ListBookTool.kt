package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.volumeLabel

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
     * With no editor this only reads, so it lists the book it was given.
     */
    override fun run(input: String): String =
        ctx.editor?.listBook() ?: ctx.bookNow().let { b ->
            if (b.chapters.isEmpty()) "这场对话还没挂作品，或者书里还没有章节。"
            else "《${b.name}》${b.wordLabel}\n" + b.volumes.withIndex().joinToString("\n") { (vi, v) ->
                volumeLabel(vi + 1, v.title) + v.chapters.joinToString("") { "\n  · ${it.display(b.chapterOrder(it.id))}（${it.words} 字）" }
            }
        }

    companion object { const val NAME = "list_book" }
}
