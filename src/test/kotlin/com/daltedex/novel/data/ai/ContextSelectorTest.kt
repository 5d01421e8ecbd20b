/*
 * Tests ContextSelector.pick, which asks the model to choose which chapters and docs of a book fit
 * a stated need. The book has two chapters and one doc. The model replies with c: or d: id lines,
 * and pick maps those back to TextKey values.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.Volume
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ContextSelectorTest {
    private val book = Book(
        "b1", "江雾",
        volumes = listOf(Volume("v1", "", listOf(Chapter("ch1", "渡口", text = listOf("雾起。")), Chapter("ch2", "夜航", text = listOf("船走了。"))))),
        docsRaw = listOf(DocNode("doc1", title = "人物", body = "陈砚")),
    )

    @Test
    fun idLinesInTheReplyBecomeTheChosenKeys() {
        // The reply holds a dash-prefixed chapter line, a doc line and an id that is not in the
        // book. Only the two known ids survive, in reply order.
        FakeAi(listOf("- c:ch2\nd:doc1\nc:gone")).use { ai ->
            val usage = mutableListOf<TokenUsage>()
            val keys = ContextSelector.pick(book, "夜里的船", ai.relay, onUsage = { usage += it })
            assertEquals(listOf(TextKey.Chapter("ch2"), TextKey.Doc("doc1")), keys)
            // Each catalogue line sent to the model carries the id, the title and a character
            // count, and chapter titles are numbered by their position in the book.
            assertTrue(ai.lastUser(0).let { "c:ch2｜第二章 · 夜航｜4 字" in it && "d:doc1｜人物｜2 字" in it })
            assertEquals(1, usage.size)
        }
    }

    @Test
    fun aBlankNeedOrAReplyWithNoKnownIdIsAnError() {
        // A blank need fails before any request is made. A reply naming only unknown ids throws
        // IllegalStateException with a message meant for the user.
        assertThrows(IllegalArgumentException::class.java) { ContextSelector.pick(book, " ", AiRelay()) }
        FakeAi(listOf("c:gone 随便")).use { ai ->
            val e = assertThrows(IllegalStateException::class.java) { ContextSelector.pick(book, "船", ai.relay) }
            assertEquals("没挑出合适的，换个说法再试", e.message)
        }
    }
}
