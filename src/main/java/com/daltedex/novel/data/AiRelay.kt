/*
 * Immutable relay settings. configured needs only a non-blank baseUrl and apiKey, not a model, and
 * both flags are recomputed on each read.
 */
package com.daltedex.novel.data

/**
 * AI 中继设置：接口地址、密钥与模型。
 */
data class AiRelay(
    val baseUrl: String = "",       // 接口的基地址
    val apiKey: String = "",
    val model: String = "",
    val models: List<String> = emptyList(),   // 可选的模型 id
) {
    val configured: Boolean get() = baseUrl.isNotBlank() && apiKey.isNotBlank()

    /** 只认官方地址（去掉首尾空白和末尾的 /）。 */
    val isDeepSeek: Boolean get() = baseUrl.trim().trimEnd('/') == "https://api.deepseek.com"
}
