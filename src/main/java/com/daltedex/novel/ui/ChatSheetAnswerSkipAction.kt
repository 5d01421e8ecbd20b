/*
 * Binds a fixed question index so a skip callback needs only the chosen option index.
 */
package com.daltedex.novel.ui

internal class ChatSheetAnswerSkipAction(
    private val onAnswerSkip: (Int, Int) -> Unit,
    private val questionIndex: Int,
) : (Int) -> Unit {
    override fun invoke(optionIndex: Int) {
        onAnswerSkip(questionIndex, optionIndex)
    }
}
