/*
 * Models one serializable AI channel: where to call, with which key, and which model, plus its
 * kind as a string id. Readiness and the summary line depend only on which fields are blank, and
 * builtin channels need only a model.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

/**
 * 一条 AI 通道 = 一个渠道填的内容 + 它要用的模型。
 */
@Serializable
data class AiChannel(
    val id: String,
    val name: String,               // 显示名
    val kind: String = AiChannelKind.TEXT.id,
    val baseUrl: String = "",
    val apiKey: String = "",
    val model: String = "",         // 选中的模型
    val models: List<String> = emptyList(),
    val builtin: Boolean = false,   // 内置通道
) {
    /**
     * An unknown or changed kind id resolves to TEXT instead of failing.
     */
    val kindOf: AiChannelKind get() = AiChannelKind.byId(kind)

    /**
     * 是不是够真去"说话"了（不发请求，只看填没填）。内置通道例外——不用填地址和 Key，
     * 够不够就看模型有没有定。
     */
    val configured: Boolean get() = if (builtin) {
        model.isNotBlank()
    } else {
        baseUrl.isNotBlank() && apiKey.isNotBlank() && model.isNotBlank()
    }

    /** 一行描述：填到哪一步了。 */
    fun summary(): String = when {
        builtin && model.isNotBlank() -> "乐子云端 · $model"
        model.isNotBlank() -> model
        // The builtin checks mean an unconfigured builtin channel falls through to the "choose a
        // model" text.
        baseUrl.isBlank() && !builtin -> "还没填地址"
        apiKey.isBlank() && !builtin -> "还没填 Key"
        else -> "还没选模型"
    }
}
