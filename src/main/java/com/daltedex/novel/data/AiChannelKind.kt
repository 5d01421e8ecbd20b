/*
 * Lists the four channel kinds, each with a stored id, a label and a hint. byId maps a stored id
 * back and falls back to TEXT when none matches.
 */
package com.daltedex.novel.data

/**
 * 渠道是干什么的。
 */
enum class AiChannelKind(val id: String, val label: String, val hint: String) {
    TEXT("text", "文本", "续写、改写、问答。没有它 AI 不会说话"),
    IMAGE("image", "生图", "封面与插画。填一个支持出图的模型"),
    AUDIO("audio", "音频", "朗读与配音。填一个 TTS 模型"),
    EMBEDDING("embedding", "嵌入", "把文字变成向量，资料库检索用它。没有它也照常能搜，只是改用本地词频"),
    ;

    companion object {
        /** 找不到对应 id 时回落到文本。 */
        fun byId(v: String): AiChannelKind = entries.firstOrNull { it.id == v } ?: TEXT
    }
}
