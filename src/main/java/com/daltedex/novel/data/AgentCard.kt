/*
 * Serializable data record for an interactive card, where kind and action hold the string
 * constants below, and done and answer capture the author's response.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * AI 回复里附带的一张交互卡片，在消息下方渲染，由作者作答或确认。
 */
@Serializable
data class AgentCard(
    /** 卡片种类，见 [KIND_ASK]、[KIND_ACTION] */
    val kind: String,
    val title: String,
    val body: String = "",
    /** 「问」类的选项；动作卡可为空 */
    val options: List<String> = emptyList(),
    /** 动作类型，见 [ACTION_INSERT]、[ACTION_LIBRARY]、[ACTION_OUTLINE] */
    val action: String = "",
    /** 动作携带的内容 */
    val payload: String = "",
    /** 作者是否已作答 / 确认 */
    val done: Boolean = false,
    /** 作者选定或填写的答案 */
    val answer: String = ""
) {
    /**
     * Kind and action are plain strings, so the type itself accepts any spelling; only these
     * constants are defined as values.
     */
    companion object {
        const val KIND_ACTION = "action"
        const val KIND_ASK = "ask"

        const val ACTION_INSERT = "insert_text"
        const val ACTION_LIBRARY = "save_library"
        const val ACTION_OUTLINE = "add_outline"
    }
}
