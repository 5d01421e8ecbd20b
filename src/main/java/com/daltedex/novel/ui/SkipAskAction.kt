/*
 * Tells the workspace to skip the ask at the captured session and index, for the given subIndex.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

internal class SkipAskAction(
    private val workspace: WorkspaceActions,
    private val session: Session,
    private val index: Int,
) : (Int) -> Unit {
    override fun invoke(subIndex: Int) {
        workspace.skipAsk(session.id, index, subIndex)
    }
}
