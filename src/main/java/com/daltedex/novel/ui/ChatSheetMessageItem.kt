/*
 * Renders the chat message at a given index as a MessageBubble, wiring each bubble callback to a
 * small action object that closes over the index and the handlers passed in at construction. Each
 * action object is wrapped in remember keyed on the values it captures, so recomposition reuses it
 * until one of those values changes. The action row is filled only for the last non-user reply
 * once it has finished and is non-blank; every other message gets an empty list. The shared
 * MutableState holders for the include-current flag and the open menu are handed straight to the
 * actions that need them.
 */
package com.daltedex.novel.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ClipboardManager

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Message

internal class ChatSheetMessageItem(
    private val items: List<Message>,
    private val messages: List<Message>,
    private val isBusy: Boolean,
    private val onApplyCard: (Int, AgentCard) -> String?,
    private val onNotify: (String) -> Unit,
    private val onAnswerAsk: (Int, Int, String) -> Boolean,
    private val onSend: (String, Boolean) -> Boolean,
    private val includeCurrentDelegate: MutableState<Boolean>,
    private val onAnswerSkip: (Int, Int) -> Unit,
    private val onWriteBody: (Int, String) -> Unit,
    private val clipboard: ClipboardManager,
    private val ctx: Context,
    private val onRegenerate: (Boolean) -> Unit,
    private val menuForDelegate: MutableState<Int?>,
) {
    @Composable
    operator fun invoke(i: Int) {
        val msg = items[i]
        // i indexes both items and messages, so the last-message test relies on the two lists
        // lining up by position.
        val isLast = i == messages.lastIndex
        val isLastStreaming = isBusy && isLast
        // Bubble actions are only offered on the finished, non-blank last reply.
        val actions =
            if (!msg.fromUser && isLast && !isBusy && msg.text.isNotBlank()) {
                buildList<BubbleAction> {
                    // The write-into-body action is added only when msg.by contains the literal
                    // "续写"; copy, share and regenerate are always added.
                    if (msg.by.contains("续写")) {
                        val writeBodyAction = remember(onWriteBody, i, msg) { ChatSheetWriteBodyAction(onWriteBody, i, msg) }
                        add(BubbleAction("写进正文", writeBodyAction))
                    }

                    val copyAction = remember(clipboard, msg) { ChatSheetCopyAction(clipboard, msg) }
                    add(BubbleAction("复制", copyAction))

                    val shareAction = remember(ctx, msg, onNotify) { ChatSheetShareAction(ctx, msg, onNotify) }
                    add(BubbleAction("分享", shareAction))

                    val regenerateAction = remember(onRegenerate, includeCurrentDelegate) {
                        ChatSheetRegenerateAction(onRegenerate, includeCurrentDelegate)
                    }
                    add(BubbleAction("重新回答", regenerateAction))
                }
            } else {
                emptyList()
            }
        val onMenu = remember(i) { ChatSheetMenuOpenAction(i, menuForDelegate) }
        val onApply = remember(onApplyCard, i, onNotify) { ChatSheetApplyCardAction(onApplyCard, i, onNotify) }
        val onAnswer = remember(onAnswerAsk, i, onSend, includeCurrentDelegate) {
            ChatSheetAnswerAskAction(onAnswerAsk, i, onSend, includeCurrentDelegate)
        }
        val onSkip = remember(onAnswerSkip, i) { ChatSheetAnswerSkipAction(onAnswerSkip, i) }
        MessageBubble(
            msg,
            isLastStreaming,
            onMenu,
            actions,
            msg.cards,
            onApply,
            onAnswer,
            onSkip,
        )
    }
}
