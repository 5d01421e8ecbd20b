package com.daltedex.novel.data.ai

/** 一轮对话。 */
data class ChatTurn(val role: String, val content: String)
