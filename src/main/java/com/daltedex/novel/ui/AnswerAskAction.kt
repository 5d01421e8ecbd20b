package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

internal class AnswerAskAction(
    private val workspace: WorkspaceActions,
    private val session: Session,
    private val index: Int,
    private val onNotify: (String) -> Unit,
) : (Int, String) -> Unit {
    // A false result means nothing was waiting for this answer.
    override fun invoke(subIndex: Int, text: String) {
        // A true result shows nothing; only a false result triggers the notice.
        if (!workspace.answerAsk(session.id, index, subIndex, text)) {
            onNotify("记下了。它不在等了 —— 这句话会当成新消息发出去")
        }
    }
}
