/*
 * Chooses a default model name for a channel kind. It walks that kind's fixed preference list in
 * order and returns the first entry that also appears among the fetched names. When nothing
 * matches it takes the first fetched name, and when nothing was fetched it uses FALLBACK.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiChannelKind

/** 默认模型偏好。
 *
 *  这是个**排序**，不是硬性白名单——按 AI 通道子种类挑排好序的候选，
 *  与拉到的真实模型求交：命中就用首个命中的；一个不中就退回通道里第一个。 */
object ModelPreference {

    /** 写作优先。顺序里越靠前越默认。 */
    private val TEXT = listOf(
        "deepseek-v4.1-flash",
        "deepseek-ai/DeepSeek-V4.1-Flash",
        "zai-org/GLM-5.3-Flash",
        "Qwen/Qwen3-8B",
    )

    /** 嵌入选型。 */
    private val EMBED = listOf(
        "BAAI/bge-m3",
        "BAAI/bge-large-zh-v1.5",
        "Qwen/Qwen3-Embedding-8B",
    )

    /** 插图。 */
    private val IMAGE = listOf(
        "gpt-image", "flux", "kolors",
    )

    /** 音色。 */
    private val AUDIO = listOf(
        "cosyvoice", "tts", "speech",
    )

    /** 给 [kind] 从 [names] 里挑偏好最高的；都不命中 → 退回 [names].first()；
     *  [names] 为空 → 退回 [FALLBACK]。 */
    fun pick(kind: AiChannelKind, names: List<String>): String {
        val prefs = when (kind) {
            AiChannelKind.TEXT -> TEXT
            AiChannelKind.EMBEDDING -> EMBED
            AiChannelKind.IMAGE -> IMAGE
            AiChannelKind.AUDIO -> AUDIO
        }
        // Matching is exact, case-sensitive equality. Preference order wins over the order of
        // names, and an empty names list yields FALLBACK.
        return prefs.firstOrNull { it in names } ?: names.firstOrNull() ?: FALLBACK
    }

    /** 拉不到列表时的兜底。 */
    const val FALLBACK = "deepseek-v4.1-flash"
}
