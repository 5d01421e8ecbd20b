package com.daltedex.novel.ui

import com.daltedex.novel.data.PrefsStore

/** Reads the chat prompt from the prefs store. */
class ChatPromptReader(private val p: PrefsStore) : () -> String {
    /**
     * Reads from the store on each call rather than keeping a value from construction.
     */
    override fun invoke() = p.readChatPrompt()
}
