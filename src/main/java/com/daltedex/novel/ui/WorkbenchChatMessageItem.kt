/*
 * Renders one chat row in a lazy list. It takes the message at the given position and checks
 * whether that position is the last index of msgs. That check decides the streaming flag and the
 * copy and retry actions. The message, those actions and card callbacks bound to the row index go
 * to MessageBubble, followed by a fixed gap.
 */
package com.daltedex.novel.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Session

/**
 * Holds state shared by every row, so Content is called once per index.
 */
internal class WorkbenchChatMessageItem(
    private val items: List<Message>,
    private val msgs: List<Message>,
    private val busy: Boolean,
    private val clipboard: ClipboardManager,
    private val onNotify: (String) -> Unit,
    private val workspace: WorkspaceActions,
    private val session: Session,
    private val groupMembers: List<String>,
    private val onCallMember: ((String) -> Unit)?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val message = items[index]
        // For example, with five entries in msgs, only index 4 is true.
        val groupRole = index == msgs.lastIndex
        // The live indicator needs all three: busy, that last position, and a reply not from the
        // user.
        val bubbleBusy = busy && groupRole && !message.fromUser
        // Only the latest reply offers copy and retry, and only while the agent is idle.
        val actions = if (groupRole && !message.fromUser && !busy) {
            listOf(
                BubbleAction("复制", remember(clipboard, message, onNotify) { CopyMessageAction(clipboard, message, onNotify) }),
                BubbleAction("重答", remember(workspace, session, onNotify) { RegenerateAction(workspace, session, onNotify) }),
            )
        } else {
            emptyList()
        }
        MessageBubble(
            m = message,
            live = bubbleBusy,
            onLongPress = remember { {} },
            actions = actions,
            cards = message.cards,
            onCardAction = remember(workspace, session, index, onNotify) { ApplyCardAction(workspace, session, index, onNotify) },
            onCardAsk = remember(workspace, session, index, onNotify) { AnswerAskAction(workspace, session, index, onNotify) },
            onCardSkip = remember(workspace, session, index) { SkipAskAction(workspace, session, index) },
            mentionNames = if (groupMembers.size >= 2) groupMembers else emptyList(),
            groupMode = groupMembers.size >= 2,
            onCallMention = onCallMember,
        )
        Spacer(Modifier.height(20.dp))
    }
}
