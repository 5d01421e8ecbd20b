/*
 * Assistant role that counts as ready only when its injected prompt is non-blank, and that gets
 * tools only from its enabled name list. buildTurns appends an output protocol to that prompt. The
 * protocol depends on the passed tools and on whether any of them writes. Everything then goes to
 * PromptAssembly with the context and history. systemPrompt is a function, so it is read again on
 * every ready and buildTurns call.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.PromptAssembly

// 助手角色。system 由注入的 [systemPrompt] 加上输出协议段拼成，
// 后面接作者正在写的内容、历史和本轮用户输入。
class AssistantAgentDefinition(
    override val agentId: String,
    private val systemPrompt: () -> String,
    // 这个助手开着哪些工具。默认 emptyList ＝ 一项不启用。
    private val enabledTools: List<String> = emptyList(),
) : AgentDefinition {
    // 助手只许存进资料库。
    override val allowedActions: Set<String> = Actions.SaveOnly

    // 提示词为空就不算就绪。
    override fun ready(): Boolean = !systemPrompt().isBlank()

    // 开着的工具名 → 真工具句柄。
    override fun tools(ctx: AgentContext): List<AgentTool> {
        if (enabledTools.isEmpty()) return emptyList()
        return ToolPool.make(enabledTools, ctx)
    }

    override val toolNames: List<String> get() = enabledTools

    override fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool>,
        groupSelf: String, groupMembers: List<String>, compact: Compact,
    ): List<ChatTurn> {
        val base = systemPrompt()
        // Checks the tools passed in, not enabledTools, so the protocol follows whatever list the
        // caller supplies.
        val hasWrite = tools.any { ToolPool.writes(it.name) }

        val protocol = OutputContract.text(tools, Actions.SaveOnly, hasWrite)

        return PromptAssembly.assemble(
            system = base + protocol,
            contextLead = "以下是作者正在写的内容，供参考：",
            context = contextText, history = history, userText = userText,
            groupSelf = groupSelf, groupMembers = groupMembers, compact = compact,
        )
    }
}
