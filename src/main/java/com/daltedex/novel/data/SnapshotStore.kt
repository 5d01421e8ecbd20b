/*
 * Stores whole-session JSON snapshots as files under the app's snapshots directory, with the
 * source kept in each file name. create writes a file and then prunes old ones; list rebuilds
 * metadata from file names and modification times, newest first. sinceLast, hasToday and cleanup
 * all work from that list.
 */
package com.daltedex.novel.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Calendar

/**
 * 会话全量快照，存放在 snapshots/ 目录。
 * 非手动快照保留 [KEEP_DAYS] 天。
 */
class SnapshotStore(context: Context) {
    /**
     * The directory is created once, at construction, and create relies on it already existing.
     */
    private val dir = File(context.filesDir, "snapshots").apply { mkdirs() }

    enum class Source(val label: String) {
        AUTO_DAILY("每天自动"),
        BEFORE_IMPORT("导入前"),
        BEFORE_RESTORE("还原前"),
        MANUAL("手动"),
    }

    data class Meta(val file: File, val time: Long, val source: Source, val sizeBytes: Int) {
        fun timeLabel(): String {
            val c = Calendar.getInstance().apply { timeInMillis = this@Meta.time }
            return "${c[Calendar.MONTH] + 1} 月 ${c[Calendar.DAY_OF_MONTH]} 日 " +
                "${c[Calendar.HOUR_OF_DAY].toString().padStart(2, '0')}:${c[Calendar.MINUTE].toString().padStart(2, '0')}"
        }
    }

    @Throws(IOException::class)
    fun create(json: String, source: Source): File {
        // The millisecond timestamp keeps names distinct; two snapshots of one source in the same
        // millisecond would share a name, and the second would overwrite the first.
        val f = File(dir, "snap-${System.currentTimeMillis()}-${source.name}.json")
        f.writeText(json)
        cleanup()
        return f
    }

    fun list(): List<Meta> = dir.listFiles { f -> f.isFile && f.name.startsWith("snap-") }
        .orEmpty()
        .map { f -> toMeta(f) }
        .sortedByDescending { it.time }

    @Throws(IOException::class)
    fun read(meta: Meta): String = meta.file.readText()

    fun delete(meta: Meta) { meta.file.delete() }

    /**
     * With no snapshots this returns Long.MAX_VALUE, so an empty store reads as infinitely long
     * ago.
     */
    fun sinceLast(): Long = list().firstOrNull()?.let { System.currentTimeMillis() - it.time } ?: Long.MAX_VALUE

    fun hasToday(now: Long = System.currentTimeMillis()): Boolean {
        val day = Calendar.getInstance().apply { timeInMillis = now }
        // Truncates to local midnight: 14:30 today becomes today at 00:00.
        day[Calendar.HOUR_OF_DAY] = 0; day[Calendar.MINUTE] = 0; day[Calendar.SECOND] = 0; day[Calendar.MILLISECOND] = 0
        val todayStart = day.timeInMillis
        return list().any { it.time >= todayStart }
    }

    fun cleanup(now: Long = System.currentTimeMillis()) {
        // 30 days is 2,592,000,000 ms before now.
        val cutoff = now - KEEP_DAYS * 24L * 3600_000L
        list().forEach { if (it.source != Source.MANUAL && it.time < cutoff) it.file.delete() }
    }

    // 来源由文件名后缀 "-<SOURCE>.json" 决定，无法识别时按手动处理
    private fun toMeta(f: File): Meta {
        // An unrecognised suffix counts as MANUAL, so cleanup never deletes such files.
        val src = Source.entries.firstOrNull { f.name.endsWith("-${it.name}.json") } ?: Source.MANUAL
        // The time comes from lastModified, not from the timestamp in the file name.
        return Meta(f, f.lastModified(), src, f.length().toInt())
    }

    private companion object { const val KEEP_DAYS = 30L }
}
