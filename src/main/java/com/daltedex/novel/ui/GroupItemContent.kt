/*
 * Renders one work-group row of a lazy list by index, building a title and a subtitle of member
 * names plus session count for GroupRow. The edit callback stores the group in the shared editing
 * state.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.WorkGroup

class GroupItemContent(
    private val items: List<WorkGroup>,
    private val onStart: (String) -> Unit,
    private val agents: List<Agent>,
    private val countOf: (String) -> Int,
    private val editing: MutableState<WorkGroup?>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val g = items[idx]
        val title = g.name.ifBlank { "未名工作群" }
        val membersLine = g.memberIds
            .joinToString("、") { id -> agents.find { it.id == id }?.name ?: id }
        val n = countOf(g.id)
        // A count of zero gets a different suffix with no number.
        val sub = membersLine + if (n > 0) " · 已有 $n 场" else " · 还没聊过"
        GroupRow(
            title,
            sub,
            false,
            g.usable,
            if (g.usable) "" else "至少要两个人",
            { onStart(g.id) },
            { editing.value = g },
        )
    }
}
