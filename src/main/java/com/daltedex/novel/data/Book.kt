/*
 * Holds one novel's persisted state, decoded with kotlinx.serialization, and derives read-only
 * views from it. Chapters are flattened from the volumes. Docs and sessions are stored raw with a
 * liveness flag, and getters split them into live and trashed lists. Outline lookup, paths,
 * subtrees, TextKey resolution and the sent statistics all read the docs getter, which rebuilds
 * the live tree on every access whenever any doc is trashed. The total word count is cached on the
 * instance after the first read.
 */
package com.daltedex.novel.data

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * In JSON, docsRaw and sessionsRaw use the keys docs and sessions. The legacy lists are nullable,
 * so a missing key decodes as null rather than as an empty list.
 */
@Serializable
data class Book(
    val id: String,
    val name: String,
    val done: Boolean = false,
    val intro: String = "",
    val updated: String = "",                       // 可读标签（updatedAt 无效时显示）
    val todayWords: Int = 0,
    val streak: Int = 0,
    val dayLog: Map<String, Int> = emptyMap(),      // 日期 → 当日字数
    val wordsDate: String = "",
    val lastActiveDate: String = "",
    val updatedAt: Long = 0L,                       // 权威
    val volumes: List<Volume> = emptyList(),
    @SerialName("docs") val docsRaw: List<DocNode> = emptyList(),
    val outlineId: String = "",
    val lastChapterId: String = "",
    @SerialName("sessions") val sessionsRaw: List<Session> = emptyList(),
    val doneWordsLabel: String = "",
    val deletedAt: Long = 0,
    // 旧版 JSON 字段（chapters / refs）
    @SerialName("chapters") val legacyChapters: List<Chapter>? = null,
    @SerialName("refs") val legacyRefs: List<LegacyRef>? = null,
) {
    // ── 正文：各卷章节平铺 ──────────────────────────────────────
    val chapters: List<Chapter> get() = volumes.flatMap { it.chapters }
    /** 跨卷回收站并集 */
    val trashedChapters: List<Chapter> get() = volumes.flatMap { it.trashed }

    // ── 对话：sessions(alive)，回收站 = sessions(!alive) ─────────
    val sessions: List<Session> get() = sessionsRaw.filter { it.alive }
    /** 已软删的对话 */
    val trashedSessions: List<Session> get() = sessionsRaw.filter { !it.alive }

    /** 章节在全书中的序号（从 1 起，找不到为 0） */
    fun chapterOrder(chapterId: String): Int = chapters.indexOfFirst { it.id == chapterId } + 1
    /**
     * Only live chapters are searched, so the id of a trashed chapter yields null.
     */
    fun volumeOf(chapterId: String): Volume? = volumes.firstOrNull { v -> v.chapters.any { it.id == chapterId } }
    /** 全书字数缓存 */
    private var wordsMemo: Int? = null

    // ── ① 总体数据 ──────────────────────────────────────────────
    /** 全书总字数 = 各卷字数求和 */
    val words: Int get() = wordsMemo ?: volumes.sumOf { it.words }.also { wordsMemo = it }
    /**
     * Integer division truncates before scaling: 12345 gives 12345/1000 = 12, then 12/10.0 = 1.2,
     * so the label is "1.2 万字". 9999 gives "9999 字".
     */
    val wordLabel: String get() = words.let { if (it >= 10000) "${it / 1000 / 10.0} 万字" else "$it 字" }
    /** 写作天数 = dayLog 中字数>0 的天数 */
    val writingDays: Int get() = dayLog.count { it.value > 0 }
    /** 最长单章字数 */
    val longestChapterWords: Int get() = chapters.maxOfOrNull { it.words } ?: 0
    // ── 时间标签（优先由 updatedAt 推算）────────────────────────
    fun updatedLabel(now: Long = System.currentTimeMillis()): String {
        // updatedAt is the authoritative value. When it is unset, the stored label is shown
        // instead, or a dash if that is blank.
        if (updatedAt <= 0L) return updated.ifBlank { "—" }
        // A timestamp in the future is clamped to zero and reads as "刚刚".
        val d = Duration.ofMillis((now - updatedAt).coerceAtLeast(0))
        return when {
            d.toMinutes() < 1  -> "刚刚"
            d.toMinutes() < 60 -> "${d.toMinutes()} 分钟前"
            // Each branch is reached only after the finer units fail, so 90 minutes gives
            // toHours() = 1, which prints "1 小时前".
            d.toHours() < 24   -> "${d.toHours()} 小时前"
            d.toDays() < 30    -> "${d.toDays()} 天前"
            else -> Instant.ofEpochMilli(updatedAt).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd"))
        }
    }
    /**
     * Unfinished books scale by 800 words and are clamped. 400 words gives 0.5, while 0 words
     * still gives 0.06.
     */
    val progress: Float get() = if (done) 1f else (words / 800f).coerceIn(0.06f, 1f)

    // ── 扁平文档树（文件夹+文档合一）────────────────────────────
    val docs: List<DocNode> get() {
        if (docsRaw.isEmpty()) return emptyList()
        // When every doc is alive, the else path returns docsRaw unchanged, in stored order.
        if (docsRaw.any { !it.alive }) {
            // 有回收站项 → 过滤存活 + 自环/环安全遍历
            // 先按 parentId 分组，再用 visited HashSet 递归
            val byParent = docsRaw.filter { it.alive }.groupBy { it.parentId }
            val out = ArrayList<DocNode>(docsRaw.size)
            // The visited set stops self-parenting docs and cycles from recursing forever.
            val visited = HashSet<String>()
            fun walk(pid: String) {
                for (d in (byParent[pid] ?: emptyList())) {
                    if (visited.add(d.id)) { out.add(d); walk(d.id) }
                }
            }
            walk("")
            return out
        }
        // 全部存活时直接返回 docsRaw
        return docsRaw
    }
    val trashedDocs: List<DocNode> get() = docsRaw.filter { !it.alive }
    /** 本书大纲文档，未设置或不存在时为 null */
    val outline: DocNode? get() = docs.firstOrNull { it.id == outlineId }
    /** 该文档是否为本书大纲 */
    fun isOutline(docId: String): Boolean = outlineId.isNotEmpty() && docId == outlineId
    /**
     * Returns direct children only, not deeper descendants.
     */
    fun docsUnder(parentId: String): List<DocNode> = docs.filter { it.parentId == parentId }
    fun hasChildren(id: String): Boolean = docs.any { it.parentId == id }
    /** 文档及全部后代 */
    fun docSubtree(id: String): List<DocNode> {
        // An unknown or trashed id yields an empty list. Otherwise the root comes first, followed
        // by its live descendants in pre-order.
        val root = docs.firstOrNull { it.id == id } ?: return emptyList()
        val out = ArrayList<DocNode>()
        val visited = HashSet<String>()
        fun walk(n: DocNode) { if (visited.add(n.id)) { out.add(n); docs.filter { it.parentId == n.id }.forEach(::walk) } }
        walk(root); return out
    }
    /** 全部后代（含不存活的） */
    fun rawDescendants(id: String): List<DocNode> {
        val out = ArrayList<DocNode>()
        val visited = HashSet<String>()
        fun walk(pid: String) { for (d in docsRaw.filter { it.parentId == pid }) if (visited.add(d.id)) { out.add(d); walk(d.id) } }
        walk(id); return out
    }
    fun docPath(id: String): List<String> {     // 父链标题
        val out = ArrayList<String>()
        // Ancestors are found only among live docs, and each title is prepended so the list runs
        // from the root downward.
        var p = docs.firstOrNull { it.id == id }?.parentId ?: ""
        var guard = 0
        // The walk stops at an empty parentId, at a missing or trashed parent, or after 64 steps.
        // For a doc C under B under A, the result is ["A", "B"].
        while (p.isNotEmpty() && guard++ < 64) { val d = docs.firstOrNull { it.id == p } ?: break; out.add(0, d.title); p = d.parentId }
        return out
    }

    // ── TextKey 统一寻址（章 + 文档走同一套接口）─────────────────────
    val allTextKeys: List<TextKey> get() = chapters.map { TextKey.Chapter(it.id) } + docs.map { TextKey.Doc(it.id) }
    /**
     * A key of the other subtype, or an id that is not live, gives null.
     */
    fun chapterOrNull(key: TextKey): Chapter? = (key as? TextKey.Chapter)?.let { chapters.firstOrNull { c -> c.id == it.id } }
    fun docOrNull(key: TextKey): DocNode? = (key as? TextKey.Doc)?.let { docs.firstOrNull { d -> d.id == it.id } }

    // ── ③-2 已发送（sent）统计，章/文档通用 ─────────────────────
    /** sent 的章节+文档数 */
    val sentCount: Int get() = chapters.count { it.sent } + docs.count { it.sent }
    /** sent 的非空白字数（计各章 text 段 + 文档 body，求和） */
    val sentWords: Int get() = chapters.filter { it.sent }.sumOf { c -> c.text.sumOf { it.countNonWhitespace() } } +
        docs.filter { it.sent }.sumOf { it.body.countNonWhitespace() }
    /**
     * Applied to each text segment of a sent chapter and to each sent doc body, and the counts are
     * summed.
     */
    private fun CharSequence.countNonWhitespace() = count { !it.isWhitespace() }
}
