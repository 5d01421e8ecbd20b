package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AgentCard

// 从一段回复里捡出所有的 <ask> / <action> 卡片。
// <ask> 用 | 或 ｜ 分段：第一段是问题，后面最多取四个选项；
// <action> 写成「动作名:内容」，冒号可以是半角或全角。
fun parseCards(raw: String): List<AgentCard> {
    val out = mutableListOf<AgentCard>()

    val askPattern = Regex("<ask>([\\s\\S]*?)</ask>")
    val actionPattern = Regex("<action>([\\s\\S]*?)</action>")
    askPattern.findAll(raw).forEach { match ->
        val parts = match.groupValues[1].split('|', '｜').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isNotEmpty()) {
            out.add(
                AgentCard(
                    kind = "ask",
                    title = parts.first(),
                    items = parts.drop(1).take(4)
                )
            )
        }
    }

    actionPattern.findAll(raw).forEach { match ->
        val body = match.groupValues[1].trim()
        // A half-width colon anywhere wins over a full-width one. A leading ':' gives 0 and is
        // rejected, with no fallback to '：'.
        val colon = body.indexOf(':').takeIf { it >= 0 } ?: body.indexOf('：')
        if (colon > 0) {
            val action = body.substring(0, colon).trim()
            // Literal "\n" and "\t" escapes become real characters after trimming, so escaped
            // whitespace at the ends is kept.
            val content = body.substring(colon + 1).trim().replace("\\n", "\n").replace("\\t", "\t")
            if (action.isNotEmpty() && content.isNotEmpty()) {
                out.add(
                    AgentCard(
                        kind = "action",
                        title = actionLabel(action),
                        note = content.take(120),
                        action = action,
                        content = content
                    )
                )
            }
        }
    }
    // Every ask card comes before every action card, whatever their order in the text.
    return out
}

fun actionLabel(action: String): String = when (action) {
    "insert_text" -> "把这段写进正文"
    "save_library" -> "存进资料库"
    "add_outline" -> "加进大纲"
    else -> "执行这个动作"
}

// 不让模型越权——动作卡只保留允许集合里的动作，其他卡片原样保留。
fun List<AgentCard>.allowedBy(actions: Set<String>): List<AgentCard> =
    this.filter { it.kind != "action" || it.action in actions }
