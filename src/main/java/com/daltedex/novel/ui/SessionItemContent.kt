/*
 * Two item renderers for lazy lists of sessions. Each one takes the Session at the given index and
 * draws it with SessionCard, marking it selected when its id equals the current or selected id.
 * SessionItemContent remembers its open and menu lambdas, and it opens a menu by writing the
 * session into a shared MutableState. WorkbenchSessionItem passes an empty agent list and a no-op
 * menu action, and it reads the clock on every composition.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.Session

internal class SessionItemContent(
    private val items: List<Session>,
    private val agents: List<Agent>,
    private val currentSessionId: String,
    private val now: Long,
    private val onOpenSession: (Session) -> Unit,
    private val menuFor: MutableState<Session?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Session = this.items[index]
        // The lambda is keyed on both the callback and the session, so the same instance is reused
        // across recompositions until either of them changes.
        val onOpen = remember(this.onOpenSession, item) { { this.onOpenSession(item) } }
        val onMenu = remember(item) { { this.menuFor.value = item } }
        SessionCard(item, this.agents, item.id == this.currentSessionId, this.now, onOpen, onMenu)
    }
}

class WorkbenchSessionItem(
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
        SessionCard(
            session = s,
            agents = emptyList(),
            selected = s.id == selectedId,
            now = System.currentTimeMillis(),
            onClick = { onPick(s.id) },
            onMore = {},
        )
    }
}
