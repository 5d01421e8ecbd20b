package com.daltedex.novel

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.daltedex.novel.data.db.NovelDatabase
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: MainActivity under Robolectric, driven through the semantics of its Compose windows. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun pause(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Every semantics node of every window (dialogs have windows of their own), the last window last. */
    private fun nodes(): List<SemanticsNode> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val windows = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        fun walk(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { walk(it) }
        return windows.flatMap { views(it) }.filterIsInstance<RootForTest>().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }.orEmpty()
    private fun shows(text: String) = nodes().any { it.text().contains(text) }

    private fun click(text: String) {
        var n: SemanticsNode? = nodes().last { it.text() == text }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        pause()
    }

    private fun start() {
        // The database outlives a test in this JVM: each start begins with an empty shelf.
        val dao = NovelDatabase.get(ApplicationProvider.getApplicationContext()).novel()
        runBlocking { dao.replaceAll(emptyList(), emptyList(), emptyList(), emptyList(), emptyList()) }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        pause(4)
        if (shows("跳过")) click("跳过")
    }

    @Test
    fun startsAndReachesTheShelf() {
        start()
        assertTrue(shows("书架"))
    }

    @Test
    fun createsABookThroughTheDialogAndOpensIt() {
        start()
        click("新建第一部作品")
        nodes().last { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("雾城往事"))
        pause()
        click("创建")
        assertTrue(shows("雾城往事"))
        assertTrue(!shows("创建"))
    }
}
