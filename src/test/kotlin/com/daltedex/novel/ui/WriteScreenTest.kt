package com.daltedex.novel.ui

import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.daltedex.novel.advance
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WriteScreenTest {
    private val paras = mutableStateOf(listOf<String>())
    private val focused = mutableStateOf<Int?>(null)
    private val pendingFocus = mutableStateOf<Int?>(null)
    private val pendingCursor = mutableStateOf<Triple<Int, Int, Int>?>(null)
    private val saved = mutableListOf<List<String>>()
    private val toasts = mutableListOf<String>()

    private fun undo(stack: UndoStack) = undo(stack, toasts::add, paras, focused, saved::add, pendingFocus, pendingCursor)
    private fun redo(stack: UndoStack) = redo(stack, toasts::add, paras, focused, saved::add, pendingFocus, pendingCursor)

    @Test
    fun undoAndRedoStepThroughEditsAndSaveEachStep() {
        val stack = UndoStack()
        paras.value = listOf("一", "二")
        focused.value = 1
        stack.snapshot(paras.value, 1, 1_000)
        paras.value = listOf("一", "二三")
        undo(stack)
        assertEquals(listOf("一", "二"), paras.value)
        assertEquals(paras.value, saved.last())
        // The caret goes to the end of the restored paragraph.
        assertEquals(1, pendingFocus.value)
        assertEquals(Triple(1, 1, 1), pendingCursor.value)
        redo(stack)
        assertEquals(listOf("一", "二三"), paras.value)
        redo(stack)
        undo(stack)
        undo(stack)
        assertEquals(listOf("一", "二"), paras.value)
        assertEquals(listOf("已撤销", "已重做", "没有可重做的改动", "已撤销", "没有可撤销的改动"), toasts)
    }

    @Test
    fun snapshotsAreThrottledCappedAndANewSnapshotDropsRedo() {
        val stack = UndoStack()
        stack.snapshot(listOf("a"), 0, 1_000)
        stack.snapshot(listOf("ab"), 0, 1_500) // within 700 ms: skipped
        stack.snapshot(listOf("abc"), 0, 1_700)
        assertEquals(listOf("abc"), stack.undo(UndoStack.Entry(listOf("abcd"), 0))?.paras)
        assertEquals(listOf("a"), stack.undo(UndoStack.Entry(listOf("abc"), 0))?.paras)
        assertNull(stack.undo(UndoStack.Entry(listOf("a"), 0)))
        stack.snapshotNow(listOf("x"), 0)
        assertNull(stack.redo(UndoStack.Entry(listOf("x"), 0)))
        repeat(45) { stack.snapshotNow(listOf("$it"), 0) }
        var undone = 0
        while (stack.undo(UndoStack.Entry(emptyList(), 0)) != null) undone++
        assertEquals(40, undone)
    }

    @Test
    fun findWalksMatchesAcrossParagraphsAndReplaceAllIsOneUndoStep() {
        val query = mutableStateOf("")
        val matches = mutableStateOf(emptyList<Triple<Int, Int, Int>>())
        val index = mutableIntStateOf(0)
        val replacement = mutableStateOf("雨$1")
        paras.value = listOf("风起了，Wind", "无", "风停 wind")
        // The query is trimmed and matched without case.
        onFindQueryChange(query, paras, matches, index, pendingFocus, pendingCursor, " WIND ")
        assertEquals(listOf(Triple(0, 4, 8), Triple(2, 3, 7)), matches.value)
        assertEquals(Triple(0, 4, 8), pendingCursor.value)
        findNext(matches, index, paras, pendingFocus, pendingCursor)
        assertEquals(Triple(2, 3, 7), pendingCursor.value)
        assertEquals(2, pendingFocus.value)
        findNext(matches, index, paras, pendingFocus, pendingCursor)
        assertEquals(0, index.intValue)
        findPrevious(matches, index, paras, pendingFocus, pendingCursor)
        assertEquals(1, index.intValue)
        onFindQueryChange(query, paras, matches, index, pendingFocus, pendingCursor, "风")
        assertEquals(listOf(0, 2), matches.value.map { it.first })

        val stack = UndoStack()
        replaceAllMatches(stack, toasts::add, query, matches, paras, focused, replacement, saved::add, index, pendingFocus, pendingCursor)
        // "$1" is inserted literally, not read as a group reference.
        assertEquals(listOf("雨$1起了，Wind", "无", "雨$1停 wind"), paras.value)
        assertEquals(paras.value, saved.last())
        assertEquals(listOf("已替换 2 处"), toasts)
        assertEquals(emptyList<Triple<Int, Int, Int>>(), matches.value)
        undo(stack)
        assertEquals(listOf("风起了，Wind", "无", "风停 wind"), paras.value)

        closeFind(mutableStateOf(true), query, matches, focused, pendingFocus)
        assertEquals("", query.value)
    }

    @Test
    fun theOrbPicksByTheActionsItShowsNow() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val picks = mutableListOf<String>()
        fun act(label: String) = OrbAction("undo", label) { picks += label }
        val actions = mutableStateOf(listOf(act("撤销"), act("目录"), act("工具")))
        activity.setContent { EditorOrb(actions.value, null) }
        // The orb's animations never end, so the clock is moved on task by task.
        advance(500)
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The orb's centre sits 101 dp from the top left of its 124 dp box; the satellites are 78 dp out.
        val dp = activity.resources.displayMetrics.density
        val downAt = SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) = view.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, x * dp, y * dp, 0))
        touch(MotionEvent.ACTION_DOWN, 101f, 101f)
        touch(MotionEvent.ACTION_UP, 101f, 101f) // a tap opens the fan, as there is no tap action
        advance(500)
        // Immersive mode drops the contents entry: two actions are left, to the left and straight up.
        actions.value = listOf(act("撤销"), act("工具"))
        advance(500)
        touch(MotionEvent.ACTION_DOWN, 101f, 101f)
        touch(MotionEvent.ACTION_MOVE, 101f, 23f)
        touch(MotionEvent.ACTION_UP, 101f, 23f)
        advance(500)
        controller.pause().stop().destroy() // the orb's endless animation would keep the next test's looper busy
        assertEquals(listOf("工具"), picks)
    }
}
