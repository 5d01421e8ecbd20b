/*
 * Splits an item's body into title-prefixed Chunk objects for embedding. Paragraphs longer than
 * HARD_CAP go through bySentence, and flush hard-cuts any long run. split then packs the pieces
 * into a buffer and emits a chunk once the buffer reaches TARGET. Each new buffer starts with the
 * previous chunk's last OVERLAP characters.
 */
package com.daltedex.novel.data.ai.rag

import kotlin.math.min

/**
 * 把一条 item 的文本切成可检索的块。
 *
 * - 按自然段（换行）优先切；超长段再按句子切
 * - 目标块长：[TARGET]；硬上限：[HARD_CAP]；块间重叠：[OVERLAP]
 * - 块首带标题前缀，让向量自带所属实体信息
 */
object Chunking {

    private const val TARGET = 480
    private const val HARD_CAP = 900
    private const val OVERLAP = 80

    private val SENTENCE_BREAKS = charArrayOf('。', '！', '？', '；', '!', '?', ';', '…')

    fun split(itemId: String, title: String, body: String): List<Chunk> {
        val t = title.trim()
        val text = body.replace("\r\n", "\n").trim()
        val prefix = if (t.isEmpty()) "" else "$t\n"
        // With an empty body, a non-empty title alone becomes chunk 0, with both text and body set
        // to the title.
        if (text.isEmpty()) return if (t.isEmpty()) emptyList() else listOf(Chunk(itemId, 0, t, t))

        // 先得到不超过硬上限的"语义片段"列表
        val pieces = ArrayList<String>()
        for (para in text.split('\n')) {
            val p = para.trim()
            if (p.isEmpty()) continue
            if (p.length <= HARD_CAP) pieces.add(p) else pieces.addAll(bySentence(p))
        }

        val chunks = ArrayList<Chunk>()
        val buf = StringBuilder()
        var carry = "" // 上一块尾部重叠文本

        fun flush() {
            val s = buf.toString().trim()
            buf.setLength(0)
            if (s.isEmpty()) return
            val body = s
            val full = prefix + body
            chunks.add(Chunk(itemId, chunks.size, full, body))
            // carry is set only when the body exceeds OVERLAP, so a short chunk gives the next
            // buffer no overlap.
            carry = if (body.length > OVERLAP) body.takeLast(OVERLAP) else ""
        }

        for (p in pieces) {
            // 新块起始：带上一块尾部重叠（保持上下文连贯）
            if (buf.isEmpty() && carry.isNotEmpty()) {
                buf.append(carry).append('\n')
            }
            // The flush happens before the piece is appended, so a chunk can pass TARGET by one
            // whole piece of up to HARD_CAP, plus the carry.
            if (buf.length >= TARGET) {
                flush()
                if (carry.isNotEmpty()) {
                    buf.append(carry).append('\n')
                }
            }
            buf.append(p).append('\n')
        }
        // 收尾：剩余 buf 作为最后一块（不超过重叠长度且已有块时丢弃）
        val final = buf.toString().trim()
        // When earlier chunks exist, a leftover of OVERLAP characters or fewer is dropped.
        if (final.isNotEmpty() && (final.length > OVERLAP || chunks.isEmpty())) {
            buf.setLength(0); buf.append(final)
            flush()
        }
        return chunks
    }

    /** 段落过长时按句子切，尽量保持语义单元完整 */
    private fun bySentence(para: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        val breaks = SENTENCE_BREAKS
        for (ch in para) {
            cur.append(ch)
            // A sentence mark ends a piece only once TARGET characters have gathered; otherwise
            // HARD_CAP forces the cut.
            if (ch in breaks && cur.length >= TARGET) {
                flush(cur, out)
            } else if (cur.length >= HARD_CAP) {
                flush(cur, out)
            }
        }
        flush(cur, out)
        if (out.isEmpty()) return listOf(para)
        return out
    }

    private fun flush(cur: StringBuilder, out: MutableList<String>) {
        if (cur.isEmpty()) return
        val s = cur.toString()
        cur.setLength(0)
        // 极端超长（无标点）保底硬切
        if (s.length > TARGET) {
            var i = 0
            while (i < s.length) {
                out.add(s.substring(i, min(i + TARGET, s.length)))
                i += TARGET
            }
        } else out.add(s)
    }
}
