package com.daltedex.novel.data.ai

/**
 * Stream-safe scrub of model rich text: drops `<tool>`, `<ask>` and `<action>`
 * blocks and known HTML tags (turning `<br>` into a line break), and collapses
 * runs of more than two newlines.
 */
internal class RichFilter(private val emit: (String) -> Unit) {
    private val pending = StringBuilder()
    /**
     * The count survives between feed calls, so a newline run split across deltas still collapses
     * to two.
     */
    private var newlines = 0

    fun feed(delta: String) { pending.append(delta); drain(end = false) }
    fun end() { drain(end = true) }

    // Collapse runs of 3+ newlines, also across calls.
    private fun out(raw: String) {
        val sb = StringBuilder(raw.length)
        var i = 0
        while (i < raw.length) {
            val c = raw[i]
            if (c == '\n') {
                newlines++
                if (newlines <= 2) sb.append('\n')
                i++
            } else {
                newlines = 0
                val next = raw.indexOf('\n', i).let { if (it < 0) raw.length else it }
                sb.appendRange(raw, i, next)
                i = next
            }
        }
        if (sb.isNotEmpty()) emit(sb.toString())
    }

    private fun drain(end: Boolean) {
        while (true) {
            val s = pending.toString()
            val lt = s.indexOf('<')
            if (lt < 0) { out(s); pending.setLength(0); return }

            // Flush the plain text before the '<'.
            if (lt > 0) { out(s.substring(0, lt)); pending.delete(0, lt); continue }

            val hit = TAGS.firstOrNull { s.startsWith(it.first) }
            if (hit != null) {
                val close = s.indexOf(hit.second)
                if (close >= 0) { pending.delete(0, close + hit.second.length); continue }
                // At end of stream, an unclosed block is emitted as text rather than lost.
                if (end) { out(s); pending.setLength(0); return }
                // Everything after this point is held, so nothing reaches emit until the close tag
                // arrives.
                return                                   // partial tag: hold until the close arrives
            }

            val tag = HTML_TAG.find(s)
            if (tag != null) {
                val name = tag.groupValues[1].lowercase()
                if (name in HTML_NAMES) {
                    // <br> becomes a line break; other known tags are dropped.
                    if (name == "br") out("\n")
                    // Tags that are not in HTML_NAMES, or that carry attributes, fail this branch
                    // and reach the '<'-as-text path.
                    pending.delete(0, tag.value.length); continue
                }
            }

            // Mid-stream, hold what may still grow into a tag; otherwise emit
            // the '<' as plain text.
            if (!end && (TAGS.any { it.first.startsWith(s) } || looksLikeTagStart(s))) return
            // Only the '<' is consumed here. The loop then re-examines the rest, which may still
            // contain real tags.
            out("<"); pending.delete(0, 1)
        }
    }

    // A short residue starting with '<' and no '>' yet may still complete into a tag.
    private fun looksLikeTagStart(s: String): Boolean {
        // The 12-character cap stops a stray '<' in prose from holding back output indefinitely.
        if (s.length > 12 || !s.startsWith("<") || s.contains('>')) return false
        return s.length == 1 || s[1] == '/' || s[1].isLetter() || s[1] == ' '
    }

    private companion object {
        val TAGS = listOf("<tool>" to "</tool>", "<ask>" to "</ask>", "<action>" to "</action>")
        // Opening, closing or self-closing HTML tag without attributes.
        val HTML_TAG = Regex("^</?\\s*([a-zA-Z][a-zA-Z0-9]*)\\s*/?>")
        val HTML_NAMES = setOf(
            "br", "p", "div", "span", "b", "i", "u", "strong", "em",
            "ul", "ol", "li", "h1", "h2", "h3", "h4", "h5", "h6",
            "code", "pre", "blockquote", "table", "tr", "td", "th", "hr", "a",
        )
    }
}
