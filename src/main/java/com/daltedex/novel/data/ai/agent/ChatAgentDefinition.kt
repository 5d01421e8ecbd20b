/*
 * Defines the chat agent, which has a save-only action set and does not override tools or
 * toolNames. buildTurns joins the current system prompt with the output contract for whatever
 * tools the caller passes. It labels the attached context as reference material.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.PromptAssembly

/**
 * 闲聊成员：只能用保存类动作，不带工具。
 */
class ChatAgentDefinition(
    private val systemPrompt: () -> String,
) : AgentDefinition {
    override val agentId: String = "chat"

    /**
     * This member may only use save actions, and the prompt contract below is given the same
     * SaveOnly set.
     */
    override val allowedActions: Set<String> = Actions.SaveOnly

    /**
     * The prompt is read here and again in buildTurns, so readiness always follows the latest
     * prompt.
     */
    override fun ready(): Boolean = systemPrompt().isNotBlank()

    override fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool>, groupSelf: String, groupMembers: List<String>,
        compact: Compact,
    ): List<ChatTurn> {
        return PromptAssembly.assemble(
            system = systemPrompt() + OutputContract.text(tools, Actions.SaveOnly),
            contextLead = "以下是作者正在写的内容，供参考：",
            context = contextText, history = history, userText = userText,
            groupSelf = groupSelf, groupMembers = groupMembers, compact = compact,
        )
    }
}
