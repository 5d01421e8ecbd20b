package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.Volume
import com.daltedex.novel.data.chapterLabel
import org.junit.Assert.assertEquals
import org.junit.Test

class TrashScreenTest {
    @Test
    fun deletedBookIsOneEntryAndAllAreNewestFirst() {
        // A deleted book takes its own trashed chapter along: one entry, not two.
        val gone = Book("g", "旧稿", deletedAt = 300,
            volumes = listOf(Volume("v", chaptersRaw = listOf(Chapter("gc", "残章", deletedAt = 100)))))
        val live = Book("l", "新稿",
            volumes = listOf(Volume("v", chaptersRaw = listOf(Chapter("lc1", "一"), Chapter("lc2", "二", deletedAt = 200)))),
            docsRaw = listOf(DocNode("d", title = "人物", deletedAt = 400)),
            sessionsRaw = listOf(Session("s1", "活着的"), Session("s2", "删掉的", deletedAt = 50)))
        val loose = listOf(Session("x", "", deletedAt = 500), Session("y", "还在"))

        val items = sortedTrashItems(listOf(gone, live), loose)
        assertEquals(listOf("s-x", "d-d", "b-g", "c-lc2", "s-s2"), items.map { it.key })
        assertEquals(TrashItem.Kind.Book, items[2].kind)
        assertEquals("${chapterLabel(2)} · 二", items[3].title)
        assertEquals("", items[0].bookId)
        assertEquals("未名对话", items[0].title)
    }
}
