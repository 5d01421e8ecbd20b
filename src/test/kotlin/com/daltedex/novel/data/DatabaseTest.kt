package com.daltedex.novel.data

import androidx.test.core.app.ApplicationProvider
import com.daltedex.novel.data.db.NovelDatabase
import com.daltedex.novel.data.db.UsageDayEntity
import com.daltedex.novel.data.db.assemble
import com.daltedex.novel.data.db.assembleLib
import com.daltedex.novel.data.db.flatten
import com.daltedex.novel.data.db.toDomain
import com.daltedex.novel.data.db.toLooseEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val dao = NovelDatabase.get(ApplicationProvider.getApplicationContext()).novel()

    private val book = Book(
        id = "b1", name = "长夜", intro = "序", dayLog = mapOf("2026-12-01" to 120),
        volumes = listOf(
            Volume("v1", "少年游", listOf(Chapter("c1", "开篇", text = listOf("第一段", "第二段")), Chapter("c2", "", deletedAt = 5))),
            Volume("v2", "", listOf(Chapter("c3", "归来"))),
        ),
        docsRaw = listOf(DocNode("d1", title = "大纲"), DocNode("d2", parentId = "d1", title = "人物", body = "主角")),
        outlineId = "d1",
        sessionsRaw = listOf(Session("s1", "聊聊", messages = listOf(Message(text = "你好", fromUser = true)))),
    )

    @Test
    fun storesABookWholeAndReadsItBack() = runBlocking {
        val lib = listOf(LibItem("l1", title = "笔记", text = "灵感", bookId = "b1"))
        val loose = Session("s9", "散会话", deletedAt = 7)
        val rows = flatten(listOf(book, book.copy(id = "b2", name = "第二本", volumes = emptyList(), docsRaw = emptyList())), lib)
        dao.replaceAll(rows.books, rows.volumes, rows.chapters, rows.docs, rows.lib, listOf(loose.toLooseEntity()))
        dao.putUsage(UsageDayEntity("2999-12-01", 1000, 2, 30, 40, 1))

        val back = assemble(dao.books(), dao.volumes(), dao.chapters(), dao.docs())
        assertEquals(listOf("b1", "b2"), back.map { it.id })
        assertEquals(book, back[0])
        assertEquals(lib, assembleLib(dao.lib()))
        assertEquals(listOf(loose), dao.looseSessions().map { it.toDomain() })
        assertEquals(listOf(40L), dao.usageSince("2999-12-01").map { it.completionTokens })
        assertEquals(emptyList<UsageDayEntity>(), dao.usageSince("2999-12-02"))
    }

    @Test
    fun replacingTheShelfDropsDeletedBooksWithTheirRows() = runBlocking {
        val rows = flatten(listOf(book), emptyList())
        dao.replaceAll(rows.books, rows.volumes, rows.chapters, rows.docs, rows.lib)
        dao.replaceAll(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        assertEquals(0, dao.bookCount())
        assertEquals(0, dao.chapters().size + dao.volumes().size + dao.docs().size)
    }

    @Test
    fun chaptersWhoseVolumeIsGoneAreRecoveredAndABadDayLogIsEmpty() {
        val rows = flatten(listOf(book), emptyList())
        val books = rows.books.map { it.copy(dayLogJson = "{broken") }
        val back = assemble(books, rows.volumes.filter { it.id == "v1" }, rows.chapters, rows.docs).single()
        assertEquals(listOf("v1", "v-recovered-b1"), back.volumes.map { it.id })
        assertEquals(listOf("c3"), back.volumes[1].chapters.map { it.id })
        assertEquals(emptyMap<String, Int>(), back.dayLog)
    }
}
