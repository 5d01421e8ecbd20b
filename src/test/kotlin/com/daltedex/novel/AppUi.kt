package com.daltedex.novel

import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import com.daltedex.novel.data.db.NovelDatabase
import com.daltedex.novel.ui.AppViewModel
import com.daltedex.novel.ui.settle
import kotlin.coroutines.ContinuationInterceptor
import org.junit.Assert.assertTrue
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Lets [ms] of the clock pass, running the main looper's tasks one by one. A frame moves the clock on by
 * itself, so the editor's endless orb animation can't keep this from ending (as it would keep idle()).
 */
fun advance(ms: Long) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = SystemClock.uptimeMillis() + ms
    while (SystemClock.uptimeMillis() < end) if (looper.isIdle) SystemClock.sleep(16) else looper.runOneTask()
}

/**
 * Drives MainActivity under Robolectric through the semantics of its Compose windows, as a user's taps would.
 * The screen is tall, so that lazy lists compose all the rows a test looks for.
 */
@Config(qualifiers = "w400dp-h2000dp")
abstract class AppUi {
    private lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    /** Ends the activity, so that no animation of it (the editor's orb is endless) runs on into the next test. */
    @After
    fun finish() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    fun pause(seconds: Long = 1) = advance(seconds * 1000)

    /** Lets the clock and real time pass (for work on other threads and the stand-ins) until [text] shows, or ~10 s. */
    fun await(text: String) {
        repeat(400) {
            if (shows(text)) return
            advance(16)
            Thread.sleep(25)
        }
        expect(text)
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Every semantics node of every window (dialogs have windows of their own), the last window last. */
    fun nodes(): List<SemanticsNode> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        // A root is laid out here first: Robolectric doesn't always run a layout pass after a change.
        val roots = windows.flatMap { views(it) }.filterIsInstance<RootForTest>().onEach { it.measureAndLayoutForTest() }
        return roots.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /** A node's text, a field's typed text included. */
    fun SemanticsNode.text() = (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).joinToString { it.text }
    fun shows(text: String) = nodes().any { it.text().contains(text) }
    fun texts() = nodes().map { it.text() }.filter { it.isNotEmpty() }

    /** Fails, listing what shows, unless every one of [marks] shows. */
    fun expect(vararg marks: String) {
        val all = texts()
        marks.forEach { m -> assertTrue("\"$m\" not among $all", all.any { it.contains(m) }) }
    }

    /** Taps the last node (or, with [first], the first) whose text is [text], through its nearest clickable parent. */
    fun click(text: String, first: Boolean = false) {
        val matching = nodes().filter { it.text() == text }
        assertTrue("\"$text\" not among ${texts()}", matching.isNotEmpty())
        act(if (first) matching.first() else matching.last(), SemanticsActions.OnClick)
    }

    /** Long-presses the last node whose text is [text], through its nearest parent that takes a long press. */
    fun longClick(text: String) = act(nodes().last { it.text() == text }, SemanticsActions.OnLongClick)

    /** Runs [action] of [node], or of its nearest parent that has it, then lets a second of the clock pass. */
    private fun act(node: SemanticsNode, action: SemanticsPropertyKey<AccessibilityAction<() -> Boolean>>) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(action) == null) n = n.parent
        n!!.config[action].action!!.invoke()
        pause()
    }

    /** Taps the nearest clickable node right of the text [text] on its line: an icon button such as "more". */
    fun clickRightOf(text: String) {
        val all = nodes()
        val label = all.last { it.text() == text }.boundsInRoot
        val button = all.filter { it.config.getOrNull(SemanticsActions.OnClick) != null }
            .map { it to it.boundsInRoot }
            .filter { (_, b) -> b.left >= label.right && b.center.y in label.top..label.bottom }
            .minBy { (_, b) -> b.left }.first
        act(button, SemanticsActions.OnClick)
    }

    /** Types into the [index]th text field of the last window that has one (counting from its first). */
    fun type(text: String, index: Int = 0) {
        val fields = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }
        val window = fields.last().root
        fields.filter { it.root == window }[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        pause()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        pause()
    }

    /**
     * Starts MainActivity on a fresh install and passes onboarding. Singletons outlive a test in this JVM, where
     * on a device each process has its own: the database and the view-model factory (which holds the first
     * test's Application) are let go, so the app opens its data in this test's own data dir; Compose's main
     * dispatcher forgets the frame or task it still waited for when the looper was cleared, or none would come.
     */
    fun start() {
        NovelDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
        listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch").forEach {
            AndroidUiDispatcher::class.java.getDeclaredField(it).apply { isAccessible = true }.setBoolean(ui, false)
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val vm = ViewModelProvider(activity)[AppViewModel::class.java]
        settle { vm.loaded.value }
        pause(4)
        if (shows("跳过")) click("跳过")
    }

    /** Makes a book through the shelf's create dialog; it opens on its detail page. */
    fun newBook(name: String) {
        click("新建第一部作品")
        type(name)
        click("创建")
    }

    /** Opens a tab of the start screen's bar and lets the pager settle. */
    fun tab(label: String) {
        click(label)
        pause(2)
    }
}
