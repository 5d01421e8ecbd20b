/*
 * Defines the writer agent: a system-prompt supplier with the full action set and four tools.
 * buildTurns appends the output contract for the passed tools to the current prompt. It then hands
 * the context, history, user text and group details to PromptAssembly.assemble. ready and
 * buildTurns each call systemPrompt afresh, so a changed prompt takes effect on the next call.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.PromptAssembly

/**
 * 写手：可用全部动作，带读章、搜书和资料库工具。
 */
class ChapterWriterAgentDefinition(
    private val systemPrompt: () -> String,
) : AgentDefinition {
    override val agentId: String = "writer"

    override val allowedActions: Set<String> = Actions.All

    override val toolNames: List<String> =
        listOf("read_chapter", "search_book", "search_library", "read_library")

    override fun ready(): Boolean = systemPrompt().isNotBlank()

    /**
     * Each call builds new tool instances. The chapter tools get a lambda, so ctx.bookNow() is not
     * called while the list is built but left to the tool.
     */
    override fun tools(ctx: AgentContext): List<AgentTool> = listOf(
        ReadChapterTool { ctx.bookNow() },
        SearchBookTool { ctx.bookNow() },
        SearchLibraryTool(ctx.libItems, ctx.libBody, ctx.libRank),
        ReadLibraryTool(ctx.libItems, ctx.libBody),
    )

    override fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool>, groupSelf: String, groupMembers: List<String>,
        compact: Compact,
    ): List<ChatTurn> {
        // The action set in the prompt contract is the same Actions.All as allowedActions.
        return PromptAssembly.assemble(
            system = systemPrompt() + OutputContract.text(tools, Actions.All),
            contextLead = "作者把下面这些内容带进来了。它们可能是要接着写的那一章，也可能只是背景：",
            context = contextText, history = history, userText = userText,
            groupSelf = groupSelf, groupMembers = groupMembers, compact = compact,
        )
    }
}
