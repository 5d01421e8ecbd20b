/*
 * Defines the critic agent, which gets the NoWrite action set and two tools, read_chapter and
 * search_book, both built over ctx.bookNow(). buildTurns adds the output contract to the current
 * prompt. Its context lead tells the model that the attached text may not be the chapter under
 * review, so that chapter must be read with a tool.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.PromptAssembly

/**
 * 评审：不能写正文，工具=读章节+搜书。
 */
class CriticAgentDefinition(
    private val systemPrompt: () -> String,
) : AgentDefinition {
    override val agentId: String = "critic"

    /**
     * This matches the NoWrite set passed to the prompt contract below; change both together.
     */
    override val allowedActions: Set<String> = Actions.NoWrite

    override val toolNames: List<String> = listOf("read_chapter", "search_book")

    /**
     * Readiness depends only on the prompt being non-blank.
     */
    override fun ready(): Boolean = systemPrompt().isNotBlank()

    override fun tools(ctx: AgentContext): List<AgentTool> = listOf(
        ReadChapterTool { ctx.bookNow() },
        SearchBookTool { ctx.bookNow() },
    )

    override fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool>, groupSelf: String, groupMembers: List<String>,
        compact: Compact,
    ): List<ChatTurn> {
        return PromptAssembly.assemble(
            system = systemPrompt() + OutputContract.text(tools, Actions.NoWrite),
            contextLead = "作者这次随手带上了下面这些内容。它们未必是你要评的那一章 —— 要评哪一章仍然必须用工具读。",
            context = contextText, history = history, userText = userText,
            groupSelf = groupSelf, groupMembers = groupMembers, compact = compact,
        )
    }
}
