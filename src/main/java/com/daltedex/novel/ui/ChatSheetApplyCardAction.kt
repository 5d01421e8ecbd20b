/*
 * Applies a card for one message and always reports back, using the handler's text or a fixed
 * fallback text when it returns null.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.AgentCard

internal class ChatSheetApplyCardAction(
    private val onApplyCard: (Int, AgentCard) -> String?,
    private val index: Int,
    private val onNotify: (String) -> Unit,
) : (AgentCard) -> Unit {
    override fun invoke(card: AgentCard) {
        val msg = onApplyCard(index, card) ?: "这张卡现在执行不了"
        onNotify(msg)
    }
}
