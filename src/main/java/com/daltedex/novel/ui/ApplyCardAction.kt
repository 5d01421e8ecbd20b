package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Session

internal class ApplyCardAction(
    private val workspace: WorkspaceActions,
    private val session: Session,
    private val index: Int,
    private val onNotify: (String) -> Unit,
) : (AgentCard) -> Unit {
    // A null result means the card could not be applied.
    override fun invoke(card: AgentCard) {
        // A non-null string from applyCard is shown as it is; the fixed fallback covers null only.
        onNotify(workspace.applyCard(session.id, index, card) ?: "这张卡执行不了 —— 落点可能已经不在了")
    }
}
