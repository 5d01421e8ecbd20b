package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.ai.ChatTurn

// 一个角色 ＝ 它的 ID + 能用的工具与动作 + 这一轮拼什么。
interface AgentDefinition {
    // 角色标识。
    val agentId: String

    // 这个角色允许用哪些动作。默认全集。
    val allowedActions: Set<String> get() = Actions.All

    // 这个角色可执行的工具。默认不启用工具。
    fun tools(ctx: AgentContext): List<AgentTool> = emptyList()

    // 当前开启了哪些工具（按名字）。默认空。
    val toolNames: List<String> get() = emptyList()

    // 这个角色所需的配置是否就绪。
    fun ready(): Boolean = true

    // 组这一轮要发给模型的对话。
    fun buildTurns(
        history: List<Message>, userText: String, contextText: String,
        tools: List<AgentTool> = emptyList(),
        groupSelf: String = "", groupMembers: List<String> = emptyList(),
        compact: Compact = Compact(),
    ): List<ChatTurn>
}
