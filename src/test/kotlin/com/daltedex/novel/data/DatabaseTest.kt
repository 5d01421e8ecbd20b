/*
 * Checks the Room layer against the domain model: a sample Book is flattened into rows, written
 * through replaceAll, read back with assemble and assembleLib, and compared for equality, so any
 * field the mapping drops fails the test. The other tests check three more cases. Replacing the
 * shelf clears a book's child rows. assemble, working on rows alone, mends orphaned chapters and
 * bad day logs. A file left at schema version 9 opens after migration.
 */
package com.daltedex.novel.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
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
    /**
     * Taken when each test instance is built, from whatever instance NovelDatabase.get holds then.
     * The version-9 test closes and clears that instance and gets its own DAO afterwards.
     */
    private val dao = NovelDatabase.get(ApplicationProvider.getApplicationContext()).novel()

    /**
     * Each edge the mapping must keep is here: a deleted chapter with no name, a volume with an
     * empty title, a doc nested under the outline, and a session inside the book.
     */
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
        // A second book with no volumes or docs checks that empty lists come back empty and that
        // shelf order holds.
        val rows = flatten(listOf(book, book.copy(id = "b2", name = "第二本", volumes = emptyList(), docsRaw = emptyList())), lib)
        // The deleted loose session goes in through its own list, not as part of a book.
        dao.replaceAll(rows.books, rows.volumes, rows.chapters, rows.docs, rows.lib, listOf(loose.toLooseEntity()))
        dao.putUsage(UsageDayEntity("2999-12-01", 1000, 2, 30, 40, 1))

        val back = assemble(dao.books(), dao.volumes(), dao.chapters(), dao.docs())
        assertEquals(listOf("b1", "b2"), back.map { it.id })
        assertEquals(book, back[0])
        assertEquals(lib, assembleLib(dao.lib()))
        assertEquals(listOf(loose), dao.looseSessions().map { it.toDomain() })
        assertEquals(listOf(40L), dao.usageSince("2999-12-01").map { it.completionTokens })
        // The only row is dated 2999-12-01. Querying since that day finds it and since the next
        // day doesn't, so the bound includes its own day.
        assertEquals(emptyList<UsageDayEntity>(), dao.usageSince("2999-12-02"))
    }

    @Test
    fun replacingTheShelfDropsDeletedBooksWithTheirRows() = runBlocking {
        val rows = flatten(listOf(book), emptyList())
        dao.replaceAll(rows.books, rows.volumes, rows.chapters, rows.docs, rows.lib)
        // The second call, with every list empty, leaves no book and none of its volumes, chapters
        // or docs.
        dao.replaceAll(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        assertEquals(0, dao.bookCount())
        assertEquals(0, dao.chapters().size + dao.volumes().size + dao.docs().size)
    }

    @Test
    fun chaptersWhoseVolumeIsGoneAreRecoveredAndABadDayLogIsEmpty() {
        val rows = flatten(listOf(book), emptyList())
        // Unreadable day-log JSON comes back as an empty map instead of failing.
        val books = rows.books.map { it.copy(dayLogJson = "{broken") }
        // Only v1 is passed, so c3, which lived in v2, has no volume. assemble puts it in a volume
        // with id v-recovered-b1, placed after v1.
        val back = assemble(books, rows.volumes.filter { it.id == "v1" }, rows.chapters, rows.docs).single()
        assertEquals(listOf("v1", "v-recovered-b1"), back.volumes.map { it.id })
        assertEquals(listOf("c3"), back.volumes[1].chapters.map { it.id })
        assertEquals(emptyMap<String, Int>(), back.dayLog)
    }

    @Test
    fun aVersion9FileOpensWithItsInspirationsAsNotes() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The singleton is closed before it is cleared, so no open connection holds the old file
        // when it is deleted, and the next get opens the hand-made file.
        val field = NovelDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as NovelDatabase).close()
        field.set(null, null)
        val file = context.getDatabasePath("lezi-novel.db").apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            // The tables as the migrations up to 9 leave them.
            db.execSQL("CREATE TABLE `books` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `done` INTEGER NOT NULL, `intro` TEXT NOT NULL, `updated` TEXT NOT NULL, `todayWords` INTEGER NOT NULL, `streak` INTEGER NOT NULL, `doneWordsLabel` TEXT NOT NULL, `sessionsJson` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL DEFAULT 0, `dayLogJson` TEXT NOT NULL DEFAULT '{}', `wordsDate` TEXT NOT NULL DEFAULT '', `lastActiveDate` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0, `lastChapterId` TEXT NOT NULL DEFAULT '', `outlineId` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `volumes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX `index_volumes_bookId` ON `volumes` (`bookId`)")
            db.execSQL("CREATE TABLE `chapters` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `volumeId` TEXT NOT NULL, `name` TEXT NOT NULL, `sent` INTEGER NOT NULL, `paragraphs` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX `index_chapters_bookId` ON `chapters` (`bookId`)")
            db.execSQL("CREATE TABLE `doc_nodes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `parentId` TEXT NOT NULL, `title` TEXT NOT NULL, `sent` INTEGER NOT NULL, `body` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX `index_doc_nodes_bookId` ON `doc_nodes` (`bookId`)")
            db.execSQL("CREATE TABLE `insp_items` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, `bookId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // Only columns without a default are given; the rest take the DEFAULT from the CREATE
            // statement.
            db.execSQL("INSERT INTO `books` (`id`, `name`, `done`, `intro`, `updated`, `todayWords`, `streak`, `doneWordsLabel`, `sessionsJson`, `orderIndex`) VALUES ('b9', '旧书', 0, '', '', 0, 0, '', '[]', 0)")
            db.execSQL("INSERT INTO `insp_items` VALUES ('i1', '钟楼', 'b9', 77, 0)")
            // This sets SQLite's user_version, which Room reads on open to run the migrations from
            // 9.
            db.version = 9
        }
        val old = NovelDatabase.get(context).novel()
        assertEquals(listOf("旧书"), old.books().map { it.name })
        // The old inspiration comes back as a note that keeps its text and book, with createdAt 77
        // copied into updatedAt.
        assertEquals(listOf(LibItem("i1", text = "钟楼", createdAt = 77, updatedAt = 77, bookId = "b9")), assembleLib(old.lib()))
    }
}
