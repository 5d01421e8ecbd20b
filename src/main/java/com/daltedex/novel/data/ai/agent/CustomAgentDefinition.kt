/*
 * Defines a user-configured agent whose id, prompt and tool names come from the constructor.
 * ToolPool.make turns the enabled names into tools for a given context. buildTurns calls
 * OutputContract.text without an action set, unlike the built-in agents.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.PromptAssembly

/** 用户自定义成员：人格 + 工具组合可编辑 */
class CustomAgentDefinition(
    override val agentId: String,
    private val systemPrompt: () -> String,
    private val enabledTools: List<String>,
) : AgentDefinition {
    override val toolNames: List<String> = enabledTools
    override fun ready(): Boolean = systemPrompt().isNotBlank()
    /**
     * toolNames and the built tools come from the same enabledTools list, so both reflect one
     * configuration.
     */
    override fun tools(ctx: AgentContext): List<AgentTool> = ToolPool.make(enabledTools, ctx)
    override fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool>, groupSelf: String, groupMembers: List<String>,
        compact: Compact,
    ): List<ChatTurn> = PromptAssembly.assemble(
        system = systemPrompt() + OutputContract.text(tools), contextLead = "以下是作者正在写的内容，供参考：",
        context = contextText, history = history, userText = userText,
        groupSelf = groupSelf, groupMembers = groupMembers, compact = compact,
    )
}
