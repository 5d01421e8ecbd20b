/*
 * Keeps a bounded, synchronized in-memory queue of request entries: log appends and drops the
 * oldest, snapshot copies the queue oldest-first, and clear empties it; all three lock the same
 * object.
 */
package com.daltedex.novel.data.ai

/**
 * 最近几次 AI 请求的日志（内存，最多 30 条）。
 *
 * 记录每次请求的地址、模型、轮次、结果和耗时，超出上限时丢弃最早的一条。
 */
object AiLog {
    data class Entry(
        val at: Long,
        val url: String,
        val model: String,
        /** 请求的轮数 */
        val turns: Int,
        val ok: Boolean,
        val detail: String,
        val ms: Long,
    )

    private const val MAX = 30
    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun log(url: String, model: String, turns: Int, ok: Boolean, detail: String, ms: Long) {
        entries.addLast(Entry(System.currentTimeMillis(), url, model, turns, ok, detail, ms))
        while (entries.size > MAX) entries.removeFirst()
    }

    @Synchronized
    fun snapshot(): List<Entry> = entries.toList()

    @Synchronized
    fun clear() = entries.clear()
}
