package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input and still decode.
 */
@Serializable
data class Session(
    val id: String,
    val title: String,
    val createdAt: Long = 0,
    // 会话绑定的小说 Agent id；为空白时按 agentIndex 推出（见 resolvedAgentId）。
    val agentId: String = "",
    // 会话所属分组 id，默认空串。
    val groupId: String = "",
    val agentIndex: Int = 0,
    val messages: List<Message> = emptyList(),
    val contextKeys: List<String> = emptyList(),
    val compact: Compact = Compact(),
    // 0 表示存活；非 0 为删除时间。
    val deletedAt: Long = 0,
) {
    /**
     * Empty string when there are no messages.
     */
    val preview: String
        get() = messages.lastOrNull()?.text ?: ""

    /** 实际生效的小说 Agent id：优先用 agentId；为空白时按 agentIndex 映射。 */
    fun resolvedAgentId(): String =
        if (agentId.isBlank()) legacyAgentId(agentIndex) else agentId

    /**
     * Any non-zero deletedAt counts as deleted.
     */
    val alive: Boolean get() = deletedAt == 0L
}
