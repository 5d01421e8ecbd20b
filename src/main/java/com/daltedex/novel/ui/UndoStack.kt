/*
 * Keeps undo and redo histories of paragraph lists paired with a focus index. Both snapshot and
 * snapshotNow push a copy onto the undo side and clear redo; undo and redo move the caller's
 * current entry to the opposite stack and return the popped one. lastAt is the shared throttle
 * clock: undo, redo and snapshotNow reset it to zero so the next timed snapshot is not suppressed.
 */
package com.daltedex.novel.ui

import kotlin.collections.ArrayDeque

/**
 * 两栈撤销历史：SNAPSHOT_THROTTLE_MS 节流避免每字一存，MAX_DEPTH 限深度。
 */
internal class UndoStack {
    private companion object {
        /** 距上次快照不足该间隔时不再记录 */
        const val SNAPSHOT_THROTTLE_MS = 700L
        /** 撤销栈最多保留的快照数 */
        const val MAX_DEPTH = 40
    }

    data class Entry(val paras: List<String>, val focus: Int)

    private val undoStack = ArrayDeque<Entry>()
    private val redoStack = ArrayDeque<Entry>()
    private var lastAt = 0L

    /**
     * 记录一次快照：与上次快照时间间隔不足 SNAPSHOT_THROTTLE_MS 时跳过。
     */
    fun snapshot(current: List<String>, focus: Int, nowMs: Long) {
        // Example: with the last snapshot at 1000 ms, a call at 1500 gives 500 < 700 and is
        // skipped; a call at 1700 is recorded.
        if (nowMs - lastAt < SNAPSHOT_THROTTLE_MS) return
        lastAt = nowMs
        // The list is copied so later edits to the caller's list do not alter stored history.
        push(Entry(current.toList(), focus))
    }

    /** 强制记录（不节流），并重置节流计时。 */
    fun snapshotNow(current: List<String>, focus: Int) {
        push(Entry(current.toList(), focus))
        lastAt = 0L
    }

    /** 执行 undo（若有）：current 推入 redo 栈，返回应还原的 Entry；无可撤销返 null。 */
    fun undo(current: Entry): Entry? {
        val last = undoStack.removeLastOrNull() ?: return null
        lastAt = 0L
        redoStack.addLast(current)
        return last
    }

    /** 执行 redo（若有）：current 推入 undo 栈，返回应还原的 Entry；无可重做返 null。 */
    fun redo(current: Entry): Entry? {
        val last = redoStack.removeLastOrNull() ?: return null
        lastAt = 0L
        undoStack.addLast(current)
        return last
    }

    private fun push(e: Entry) {
        undoStack.addLast(e)
        // Drops the oldest entries so that at most 40 remain.
        while (undoStack.size > MAX_DEPTH) undoStack.removeFirst()
        // 新建快照即新分叉：清 redo 链
        redoStack.clear()
    }
}
