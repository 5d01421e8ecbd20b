package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltedex.novel.data.Session

class SessionItemContent(
    private val items: List<Session>,
    private val selectedId: String?,
    private val busyId: String?,
    private val workspaceNameOf: (String) -> String,
    private val onPick: (String) -> Unit,
    private val groupNames: Map<String, String>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, idx: Int) {
        val s = items[idx]
        // A null selectedId or busyId matches no session. A blank groupId or one absent from
        // groupNames gives an empty group name.
        SessionCard(
            session = s,
            selected = s.id == selectedId,
            busy = s.id == busyId,
            whoWorkspace = workspaceNameOf(s.id),
            groupName = s.groupId.takeIf { it.isNotBlank() }
                ?.let { groupNames[it] } ?: "",
            onClick = { onPick(s.id) },
        )
    }
}
