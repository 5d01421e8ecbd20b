package com.daltedex.novel.ui

/** Tells the reader that the conversation no longer exists. */
fun notifyConversationGone(onNotify: (String) -> Unit): Unit = onNotify("这场对话不在了")
