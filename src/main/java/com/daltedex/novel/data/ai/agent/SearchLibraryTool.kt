/*
 * Searches non-image library entries for a keyword and renders numbered title-and-snippet results.
 * It asks LibSearch for up to four literal hits. When a rank function is supplied and returns
 * hits, it appends up to two vector hits whose first 40 characters appear in no baseline snippet.
 * The merged list is then cut to four.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.ai.rag.LibRag

/**
 * member 的 `search_library`：在资料库里搜一个词，返回命中的条目和原文片段。
 */
class SearchLibraryTool(
    private val items: List<LibItem>,
    private val bodyOf: (LibItem) -> String,
    private val rank: ((String, List<LibItem>) -> List<LibRag.Hit>?)? = null,
) : AgentTool {
    override val name = "search_library"
    override val description =
        "在资料库里搜素材（随手记、导入的参考文档、设定）。参数是关键词，例如 search_library:江雾。返回命中的条目和原文片段。"

    override fun run(input: String): String {
        val q = input.trim()
        if (q.isEmpty()) return "关键词是空的，请给一个词。"
        val usable = items.filter { it.kindOf != LibKind.IMAGE }
        if (usable.isEmpty()) return "资料库还是空的。"
        // 基线：逐字回退
        val baseline = LibSearch.search(usable, q, limit = 4, bodyOf = bodyOf)
            .map { it.item to it.snippet }
        // 若配了库内向量排名，融合——捞回逐字搜不到的（同义/没逐字）条目：换个说法照样找得到
        val vec = runCatching { rank?.invoke(q, usable) }.getOrNull()
        val fused = if (vec == null) {
            baseline
        } else {
            val have = baseline.map { it.second }
            val vecExtra = vec.asSequence()
                .filter { h -> h.text.take(40).isNotBlank() && !have.any { it.contains(h.text.take(40)) } }
                .mapNotNull { h -> usable.firstOrNull { it.id == h.itemId }?.let { it to h.text } }
                .take(2).toList()
            baseline + vecExtra
        }
        if (fused.isEmpty()) return "资料库里没有和「$q」相关的东西。"
        return render(if (vec == null) fused else fused.take(4))
    }

    private fun render(list: List<Pair<LibItem, String>>): String =
        list.mapIndexed { i, (it, s) -> "【${i + 1}】${it.title.ifBlank { it.display }}\n$s" }
            .joinToString("\n\n")

    override fun note(output: String): String {
        // Tags count only at the start of the output or after a blank line, which matches how
        // render separates entries.
        val n = Regex("(?:^|\n\n)【\\d+】").findAll(output).count()   // 每条以「【序号】」开头
        return if (n == 0) "没找到" else "命中 $n 条"
    }

    companion object { const val NAME = "search_library" }
}
