/*
 * Handles a tap on a chat question's option: the question handler gets first claim, and only an
 * answer it does not consume is sent as an ordinary message.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

internal class ChatSheetAnswerAskAction(
    private val onAnswerAsk: (Int, Int, String) -> Boolean,
    private val questionIndex: Int,
    private val onSend: (String, Boolean) -> Boolean,
    private val includeCurrent: MutableState<Boolean>,
) : (Int, String) -> Unit {
    override fun invoke(optionIndex: Int, optionLabel: String) {
        val consumed = onAnswerAsk(questionIndex, optionIndex, optionLabel)
        if (!consumed) onSend(optionLabel, includeCurrent.value)
    }
}
