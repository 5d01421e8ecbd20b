/*
 * Runs AppViewModel under Robolectric against its real database. Edits made through the view model
 * are read back with bookOrNull and the exposed state values. Removals, trash moves, restores and
 * usage totals show up only after the work completes, so tests call settle, often with a
 * condition, before asserting. newVm builds a second instance to show that saved state survives.
 * Creations back to back are separated with tick so their clock-based ids differ.
 */
package com.daltedex.novel.ui

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.daltedex.novel.data.BackupVault
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.db.NovelDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The book, library, trash, snapshot, backup and export jobs, through AppViewModel and its real database. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /**
     * JUnit makes a new test instance per method, so each test starts with its own view model.
     */
    private val vm = newVm()
    private fun book(id: String) = vm.bookOrNull(id)!!
    private fun tick() = Thread.sleep(2)   // ids are made from the clock's milliseconds

    @Test
    fun bookVolumesAndChapters() {
        val id = vm.addBook("长夜")
        // The name is trimmed on save: the padded input comes back without its spaces.
        vm.editBookMeta(id, " 长夜行 ", "序", done = true)
        assertEquals(Triple("长夜行", "序", true), book(id).let { Triple(it.name, it.intro, it.done) })
        val v1 = book(id).volumes.single().id
        // tick first so the new volume's id cannot equal the first volume's.
        tick(); val v2 = vm.addVolume(id, "卷二")!!
        vm.renameVolume(id, v2, "归来")
        // Moving the second volume up puts it first; the volume made with the book has an empty
        // title.
        assertTrue(vm.moveVolume(id, v2, up = true))
        assertEquals(listOf("归来", ""), book(id).volumes.map { it.title })

        tick(); val c1 = vm.addChapter(id, v1)!!
        tick(); val c2 = vm.addChapter(id, v1)!!
        vm.renameChapter(id, c1, "开篇")
        assertTrue(vm.moveChapter(id, c2, up = true))
        assertEquals(listOf(c2, c1), book(id).volumes.single { it.id == v1 }.chapters.map { it.id })
        assertTrue(vm.moveChapterToVolume(id, c1, v2))
        assertEquals("开篇", book(id).volumes.single { it.id == v2 }.chapters.single().name)

        // A volume that still holds chapters, or the last one, can't be removed.
        assertFalse(vm.removeVolume(id, v2))
        // The removed chapter reaches the trash list only later, hence the wait on settle.
        assertTrue(vm.removeChapter(id, c1))
        assertTrue(settle { vm.trash.value.any { it.itemId == c1 && it.kind == TrashItem.Kind.Chapter } })
        // Once empty, v2 can be removed. After c2 is gone too, v1 is the last volume and must
        // stay.
        assertTrue(vm.removeVolume(id, v2))
        assertTrue(vm.removeChapter(id, c2))
        assertFalse(vm.removeVolume(id, v1))
    }

    @Test
    fun outlineTreeAndSendToAi() {
        val id = vm.addBook("长夜")
        val root = book(id).outlineId
        val a = vm.addDoc(id, root, "人物")!!
        tick(); val b = vm.addDoc(id, root, "地点", "雾城")!!
        vm.renameDoc(id, a, "人物表")
        // Position 0 under root puts b ahead of a.
        assertTrue(vm.moveDocTo(id, b, root, 0))
        assertEquals(listOf("地点", "人物表"), book(id).docsUnder(root).map { it.title })
        // Giving a doc as the target nests b under it.
        assertTrue(vm.moveDoc(id, b, a))
        assertEquals(listOf(b), book(id).docsUnder(a).map { it.id })
        assertTrue(vm.clearDoc(id, b))
        assertEquals("", book(id).docs.single { it.id == b }.body)

        vm.toggleSent(id, TextKey.Doc(a))
        assertTrue(book(id).docs.single { it.id == a }.sent)
        val c = vm.addChapter(id)!!
        vm.toggleSent(id, TextKey.Chapter(c))
        // Toggling twice brings sent back to false.
        vm.toggleSent(id, TextKey.Chapter(c))
        assertFalse(book(id).chapters.single().sent)
        // Docs made back to back, within one millisecond, still get ids of their own.
        assertEquals(3, List(3) { vm.addDoc(id, root, "草稿")!! }.toSet().size)
    }

    @Test
    fun savedParagraphsOutliveTheViewModel() {
        val id = vm.addBook("长夜")
        val c = vm.addChapter(id)!!
        vm.saveParagraphs(id, TextKey.Chapter(c), listOf("天亮了。", "雾散了。"))
        // The count is in characters: two four-character paragraphs give 8.
        assertEquals(8, book(id).words)
        // Forces pending writes out so that the database read below can find them.
        vm.flushNow()
        val dao = NovelDatabase.get(ApplicationProvider.getApplicationContext()).novel()
        // The paragraphs are stored as one value, joined with newlines.
        assertTrue(settle { runBlocking { dao.chapters() }.any { it.id == c && it.paragraphs == "天亮了。\n雾散了。" } })
        // A fresh view model loads from the same database and sees the saved text.
        val again = newVm()
        assertEquals(listOf("天亮了。", "雾散了。"), again.bookOrNull(id)!!.chapters.single().text)
    }

    @Test
    fun libraryNotesTxtBooksAndImages() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val id = vm.addBook("长夜")
        val note = vm.addNote("雾城的钟楼")!!
        // Copying a note into the catalogue makes a doc titled with the note text and holding it
        // as its body.
        assertTrue(vm.libIntoCatalog(note, id))
        assertEquals("雾城的钟楼", book(id).docs.single { it.title == "雾城的钟楼" }.body)

        tick(); val note2 = vm.addNote("第二条")!!
        // After ownLib, libToDoc gives the owning book's name and the note leaves the library
        // list.
        vm.ownLib(note2, id)
        assertEquals("长夜", vm.libToDoc(note2))
        assertTrue(vm.lib.value.none { it.id == note2 })

        // A two-chapter text file with a 120-character body under each heading.
        val txt = File(ctx.cacheDir, "旧书.txt").apply { writeText("第一章 起\n" + "风起。".repeat(40) + "\n第二章 落\n" + "雨落。".repeat(40)) }
        val png = File(ctx.cacheDir, "p.png").apply {
            // A 4 by 4 bitmap written out by the platform PNG encoder, so addImages gets a real
            // image file.
            outputStream().use { android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        runBlocking {
            // This import returns null, and the new item sits first in the library with both
            // chapters found.
            assertNull(vm.addBook(Uri.fromFile(txt)))
            val item = vm.lib.value.first()
            assertEquals(LibKind.DOC, item.kindOf)
            assertEquals(listOf("第一章 起", "第二章 落"), item.meta.chapters.map { it.title })
            // The count returned is the number of images added.
            assertEquals(1, vm.addImages(listOf(Uri.fromFile(png))))
        }
        assertTrue(vm.lib.value.any { it.kindOf == LibKind.IMAGE })
    }

    @Test
    fun trashRestorePurgeAndEmpty() {
        val id = vm.addBook("长夜")
        val c = vm.addChapter(id)!!
        vm.removeChapter(id, c)
        settle()
        // Restoring the trashed chapter puts it back into the book.
        assertTrue(vm.restoreTrashItem(vm.trash.value.single { it.kind == TrashItem.Kind.Chapter }))
        assertEquals(listOf(c), book(id).chapters.map { it.id })

        vm.deleteBook(id)
        settle()
        val item = vm.trash.value.single { it.bookId == id }
        assertEquals(TrashItem.Kind.Book, item.kind)
        // Purging a trashed book removes it for good.
        vm.purgeTrashItem(item)
        assertNull(vm.bookOrNull(id))

        val other = vm.addBook("短篇")
        val sid = vm.newSession(other)!!
        vm.removeSession(other, sid)
        // A session with no book is removed by passing an empty book id.
        vm.removeSession("", vm.newSession(null)!!)
        vm.deleteBook(other)
        settle()
        // Emptying the trash also clears the book deleted just before.
        vm.emptyTrash()
        settle()
        assertTrue(vm.trash.value.isEmpty())
        assertTrue(vm.books.value.none { it.id == other })
    }

    @Test
    fun snapshotsCreateRestoreDelete() {
        val id = vm.addBook("长夜")
        // The manual snapshot is taken before the rename, so restoring it brings the old name
        // back.
        vm.createSnapshot(SnapshotStore.Source.MANUAL)
        vm.editBookMeta(id, "改过的名字", "", false)
        val snap = vm.loadSnapshots().single { it.source == SnapshotStore.Source.MANUAL }
        assertTrue(vm.restoreSnapshot(snap))
        // Restoring takes effect later, so wait until the name reverts.
        settle { vm.bookOrNull(id)?.name == "长夜" }
        assertEquals("长夜", book(id).name)
        vm.deleteSnapshot(snap)
        assertTrue(vm.loadSnapshots().none { it.source == SnapshotStore.Source.MANUAL })
    }

    @Test
    fun backupExportThenImportPlainAndEncrypted() {
        val id = vm.addBook("长夜")
        vm.addChapter(id)
        val sid = vm.newSession(id)!!
        vm.renameSession(id, sid, "合并前")
        val loose = vm.newSession(null)!!
        // The JSON export is taken while the book and both sessions still exist.
        val json = vm.exportAll(ExportScope.PROJECT, ExportFormat.JSON)
        // The shelf size at export time, compared later with the preview's book count.
        val shelf = vm.books.value.size
        vm.removeSession("", loose)
        vm.deleteBook(id); settle(); vm.emptyTrash(); settle()
        assertNull(vm.bookOrNull(id))

        // The preview counts books without importing anything, and its reason serves as the
        // assertion message.
        val preview = vm.previewImport(json)
        assertTrue(preview.reason, preview.ok)
        assertEquals(shelf, preview.books)
        // REPLACE brings back the deleted book under its old id, along with the bookless session.
        assertTrue(vm.importJson(json, ImportMode.REPLACE) is ImportOutcome.Ok)
        assertEquals("长夜", book(id).name)
        assertNotNull(vm.sessionById(loose))
        // An unknown version number is rejected at preview.
        assertFalse(vm.previewImport("{\"v\":99}").ok)
        // A merged copy is a book of its own: its sessions and its last chapter are its own.
        assertTrue(vm.importJson(json, ImportMode.MERGE) is ImportOutcome.Ok)
        // The copy is the book with a new id that still carries the renamed session's title.
        val copy = vm.books.value.single { b -> b.id != id && b.sessions.any { it.title == "合并前" } }
        assertTrue(copy.sessions.none { it.id == sid })
        assertEquals(copy.chapters.single().id, copy.lastChapterId)

        // Runs once per secret mode, a password and then a question with its answer. Each secret
        // is saved, then read back by backupSecret to encrypt.
        for (secret in listOf(
            BackupVault.Secret(BackupVault.Mode.PASSWORD, password = "pw"),
            BackupVault.Secret(BackupVault.Mode.QA, question = "猫叫什么？", answer = "花花"),
        )) {
            vm.writeBackupSecret(secret)
            val bytes = BackupVault.encrypt(json, vm.backupSecret())
            val locked = vm.prepareImport(bytes) as ImportPrepare.Locked
            // A locked import exposes the question only in question mode; with a password it is
            // null.
            assertEquals(secret.question.ifBlank { null }, locked.question)
            assertNull(vm.unlockImport(bytes, "错的"))
            // The right key is the password, or the answer when no password is set.
            assertEquals(json, vm.unlockImport(bytes, secret.password.ifBlank { secret.answer }))
        }
    }

    @Test
    fun exportsAsMarkdownAndText() {
        val id = vm.addBook("长夜")
        val c = vm.addChapter(id)!!
        vm.saveParagraphs(id, TextKey.Chapter(c), listOf("天亮了。"))
        // Markdown opens with the book title as a level-one heading.
        assertTrue(vm.exportBook(id, ExportScope.MANUSCRIPT, ExportFormat.MARKDOWN)!!.startsWith("# 长夜"))
        // Plain text indents each paragraph with two full-width spaces.
        assertTrue(vm.exportAll(ExportScope.MANUSCRIPT, ExportFormat.TEXT).contains("　　天亮了。"))
        assertTrue(vm.exportItem(id, TextKey.Chapter(c), ExportFormat.MARKDOWN)!!.contains("天亮了。"))
        // A chapter key that is not in the book exports nothing.
        assertNull(vm.exportItem(id, TextKey.Chapter("nope"), ExportFormat.TEXT))
    }

    @Test
    fun usageDaysAndSummary() {
        // Both calls are recorded inside a foreground span, and the totals are read after settle.
        vm.appForeground()
        vm.recordAiUsage(TokenUsage(10, 5))
        vm.recordAiUsage(TokenUsage(3, 0, estimated = true))
        vm.appBackground()
        settle()
        val s = vm.usageSummary.value
        assertEquals(2, s.todayCalls)
        // Prompt tokens add up across both calls, estimated or not (10 + 3 = 13), while only the
        // second counts as estimated.
        assertEquals(13L, s.totalPromptTokens)
        assertEquals(1, s.estimatedCalls)
        // Both calls fall on the same day.
        assertEquals(1, vm.usageDays.value.size)
    }

    @Test
    fun sessionsAgentsAndGroups() {
        val id = vm.addBook("长夜")
        val sid = vm.newSession(id)!!
        vm.renameSession(id, sid, "第一场")
        assertEquals("第一场", vm.sessionById(sid)!!.title)
        vm.removeSession(id, sid)
        assertTrue(book(id).sessions.isEmpty())

        // Tool names that are not known are dropped when the agent is saved.
        val agent = vm.addAgent("校对", "挑错字", "", listOf("read_chapter", "no_such_tool"))!!
        assertEquals(listOf("read_chapter"), vm.agents.value.single { it.id == agent }.tools)
        vm.setAgentId(agent)
        assertEquals(agent, vm.agentId.value)
        assertTrue(vm.removeAgent(agent))
        assertTrue(vm.agents.value.none { it.id == agent })

        val g = vm.newGroup("编辑部", listOf(agent))
        assertNotNull(vm.groupById(g))
        vm.removeGroup(g)
        assertNull(vm.groupById(g))
    }

    @Test
    fun appearanceAndReadingPrefs() {
        vm.setPrefs(ReadingPrefs(dailyTarget = 3000, focusMode = true))
        // Reading prefs are persisted, so a new view model loads the same target.
        assertEquals(3000, newVm().prefs.value.dailyTarget)
        // The glass surface is for founder members only: any other account falls back to solid.
        vm.setAppearance(vm.appearance.value.copy(surface = SurfacePick.GLASS, backdropDim = 0.5f))
        assertEquals(SurfacePick.SOLID, vm.appearance.value.surface)
        // Only the surface falls back; the backdrop dim set in the same update still applies.
        assertEquals(0.5f, vm.appearance.value.backdropDim)
    }
}
