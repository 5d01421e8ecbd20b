/*
 * Serializable group of member IDs; size and usability are derived and not stored.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

// ── 工作组 ──

@Serializable
data class WorkGroup(
    val id: String,
    val name: String = "",
    /** 组成员的 ID。 */
    val memberIds: List<String> = emptyList(),
) {
    val size: Int get() = memberIds.size
    /**
     * Duplicate IDs still count, since size is the raw list length.
     */
    val usable: Boolean get() = size >= 2       // 至少两个成员才算可用
}
