/*
 * Ranks library items against a free-text query and returns the best few with a short excerpt
 * each. `search` first tokenizes the query, then counts in how many items each token appears, then
 * scores every item by how often and where the tokens occur. Tokens that appear in fewer items
 * weigh more, and a token found in the title counts more. Items that match several different
 * tokens get a further multiplier. `tokenize`, `count`, `snippetOf` and `isCjk` are the helpers
 * for those steps.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import kotlin.math.ln

/**
 * LibSearch — 资料库检索。TF-IDF 加权命中数：词越常见越轻，越罕见越重；标题命中加权。
 * 词元按相邻两个 CJK 字出词，英文按整词。
 */
object LibSearch {

    /**
     * One ranked result; `score` only orders results within a single `search` call and has no
     * fixed scale.
     */
    data class Hit(val item: LibItem, val snippet: String, val score: Double)

    /**
     * Bodies up to this length are returned whole as the excerpt; longer ones are cut to this many
     * characters plus ellipses.
     */
    private const val MAX_SNIPPET = 420

    /**
     * Two-character pieces that carry little meaning; `tokenize` drops them after splitting.
     */
    private val STOP = setOf(
        "的时", "了的", "是的", "在这", "这个", "那个", "我们", "他们", "一个",
        "不是", "可以", "什么", "怎么", "已经", "还是", "因为", "所以"
    )

    /**
     * @param bodyOf 条目正文怎么取（默认取笔记文本）。
     */
    fun search(
        items: List<LibItem>,
        query: String,
        limit: Int = 4,
        bodyOf: (LibItem) -> String = { defaultBody(it) }
    ): List<Hit> {
        val terms = tokenize(query)
        // A query that yields no tokens, such as one made only of punctuation or single ASCII
        // letters, returns nothing.
        if (terms.isEmpty() || items.isEmpty()) return emptyList()

        val docs = items.map { it to bodyOf(it) }
        val n = docs.size.toDouble()
        // 每个词元「命中」几本（标题或正文含就算）
        val df = HashMap<String, Int>()
        // Document frequency: each item adds at most 1 per token, however many times the token
        // occurs in it.
        docs.forEach { (it, body) ->
            val hay = (it.title + "\n" + body).lowercase()
            terms.forEach { t -> if (hay.contains(t)) df[t] = (df[t] ?: 0) + 1 }
        }

        val hits = docs.mapNotNull { (it, body) ->
            val title = it.title.ifBlank { it.display }
            val hay = (title + "\n" + body).lowercase()
            // An item whose title, display and body are all blank is skipped.
            if (hay.isBlank()) return@mapNotNull null
            var score = 0.0
            var matched = 0
            for (t in terms) {
                val tf = count(hay, t)
                if (tf == 0) continue
                matched++
                val idf = ln(1.0 + n / (1.0 + (df[t] ?: 1)))
                val weight = if (title.lowercase().contains(t)) 2.2 else 1.0
                // Term frequency is damped by a log: 3 occurrences give 1 + ln 4 ≈ 2.39, not 3.
                score += idf * (1.0 + ln(tf + 1.0)) * weight
            }
            if (matched == 0) null
            else {
                // Example: 3 distinct tokens matched gives 1 + 0.8 × 2 = 2.6; a single match
                // leaves the score unchanged.
                val boost = 1.0 + 0.8 * (matched - 1)   // 多词同中加权
                Hit(it, snippetOf(body, title, terms), score * boost)
            }
        }
        return hits.sortedByDescending { it.score }.take(limit)
    }

    /** 条目"被检索的正文"默认取法：笔记呈现自己的文本。 */
    fun defaultBody(item: LibItem): String = when (item.kindOf) {
        // Other kinds get an empty body, so only their title or display can match.
        LibKind.NOTE -> item.text
        else -> ""
    }

    /**
     * Splits a query into unique tokens and keeps the order of first appearance.
     */
    fun tokenize(q: String): List<String> {
        val out = LinkedHashSet<String>()
        val s = q.lowercase().trim()
        if (s.isEmpty()) return emptyList()
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                // ASCII letters and digits form whole words, and a word is kept only if it has at
                // least 2 characters.
                c.isLetterOrDigit() && c.code < 128 -> {
                    val st = i
                    while (i < s.length && s[i].isLetterOrDigit() && s[i].code < 128) i++
                    if (i - st >= 2) out.add(s.substring(st, i))   // 英文按整词
                }
                isCjk(c) -> {
                    // 连续汉字：单字直接收，多字按相邻两字切
                    val st = i
                    while (i < s.length && isCjk(s[i])) i++
                    val seg = s.substring(st, i)
                    // A CJK run such as 江湖人 gives 江湖 and 湖人, while a lone character is kept as it
                    // is.
                    if (seg.length == 1) out.add(seg)
                    else for (k in 0 until seg.length - 1) {
                        out.add(seg.substring(k, k + 2))
                    }
                }
                else -> i++
            }
        }
        // Stop words are removed first, and then at most 24 tokens are kept.
        return out.filter { it !in STOP }.take(24)
    }

    private fun count(hay: String, term: String): Int {
        var n = 0
        var idx = hay.indexOf(term)
        // Counts matches that do not overlap: "aa" in "aaaa" counts 2.
        while (idx >= 0) { n++; idx = hay.indexOf(term, idx + term.length) }
        return n
    }

    /** 摘录：围绕首个命中词取一段；没命中就给开头。 */
    private fun snippetOf(body: String, title: String, terms: List<String>): String {
        // Falls back to the title when the body is blank.
        val hay = if (body.isBlank()) title else body
        if (hay.length <= MAX_SNIPPET) return hay
        var pos = -1
        for (t in terms) {
            val idx = hay.lowercase().indexOf(t)
            if (idx >= 0 && (pos < 0 || idx < pos)) pos = idx
        }
        // The window starts 140 characters before the earliest match. For example, a match at 500
        // gives the range 360–780.
        val start = if (pos >= 0) (pos - 140).coerceAtLeast(0) else 0
        val end = (start + MAX_SNIPPET).coerceAtMost(hay.length)
        val pre = if (start > 0) "…" else ""
        val post = if (end < hay.length) "…" else ""
        return pre + hay.substring(start, end).replace("\n", " ") + post
    }

    private fun isCjk(c: Char) = c in '\u4e00'..'\u9fff' || c in '\u3400'..'\u4dbf'
}
