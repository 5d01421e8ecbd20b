/*
 * Sends one message's index and text to the write-body callback, reading the text when invoked.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Message

internal class ChatSheetWriteBodyAction(
    private val onWriteBody: (Int, String) -> Unit,
    private val index: Int,
    private val message: Message,
) : () -> Unit {
    override fun invoke() {
        onWriteBody(index, message.text)
    }
}
