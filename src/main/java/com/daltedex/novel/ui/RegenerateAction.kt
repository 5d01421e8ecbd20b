/*
 * Asks the workspace to regenerate for the captured session, passing onNotify straight through for
 * its messages.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

internal class RegenerateAction(
    private val workspace: WorkspaceActions,
    private val session: Session,
    private val onNotify: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        workspace.regenerate(session.id, onNotify)
    }
}
