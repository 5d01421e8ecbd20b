/*
 * Exercises library file handling under Robolectric. LibStore.readText decodes a file from a Uri,
 * and LibStore.splitChapters finds chapter headings along with their offsets. SnapshotStore
 * creates, lists, reads, prunes and deletes JSON snapshots. Each input is first written into the
 * app cache directory through fileUri, so every read goes through a file Uri, just as a picked
 * file would.
 */
package com.daltedex.novel.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryFilesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Writes the bytes to a file of that name in the cache directory, overwriting any earlier one,
     * and returns its file Uri, so readText takes the same Uri path as a real import.
     */
    private fun fileUri(name: String, bytes: ByteArray): Uri =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(bytes) })

    @Test
    fun importedTxtBookSplitsIntoItsChapters() {
        // The text is encoded as GBK and mixes CRLF and LF line endings. The expected titles show
        // that an indented heading still counts, while the long numbered line that reads like
        // prose is skipped.
        val txt = "书名\r\n第一章 开端\r\n天亮了。\r\n  第2回 风起\r\n第三百零五节是正文里的长句子，不该算作章节标题，因为它后面还跟着一大段话，远超四十个字的限制，所以会被跳过不算的\n第十章\n完"
        val text = LibStore.readText(ctx, fileUri("book.txt", txt.toByteArray(Charset.forName("GBK"))))!!
        assertFalse(text.contains('\r'))
        val chapters = LibStore.splitChapters(text)
        assertEquals(listOf("第一章 开端", "第2回 风起", "第十章"), chapters.map { it.title })
        assertTrue(text.substring(chapters[0].at).startsWith("第一章"))
        // The offset points at the start of the raw line, so the leading spaces remain in the text
        // even though the title itself is trimmed.
        assertTrue(text.substring(chapters[1].at).startsWith("  第2回"))
    }

    @Test
    fun emptyTextFileIsRefused() {
        assertNull(LibStore.readText(ctx, fileUri("empty.txt", ByteArray(0))))
        assertEquals(emptyList<LibChapter>(), LibStore.splitChapters("没有章节的一段话"))
    }

    @Test
    fun snapshotsAreKeptAndOldAutomaticOnesPruned() {
        val store = SnapshotStore(ctx)
        val old = store.create("{\"v\":1}", SnapshotStore.Source.AUTO_DAILY)
        val oldManual = store.create("{}", SnapshotStore.Source.MANUAL)
        // Thirty-one days back. At that age the automatic snapshot is pruned on the next create,
        // while the manual one of the same age is kept, as the list assertion shows.
        val monthAgo = System.currentTimeMillis() - 31L * 24 * 3600_000
        old.setLastModified(monthAgo); oldManual.setLastModified(monthAgo)
        // Both earlier snapshots now look a month old, so none counts as today's until the next
        // create.
        assertFalse(store.hasToday())
        store.create("{\"v\":2}", SnapshotStore.Source.BEFORE_IMPORT)

        val kept = store.list()
        assertEquals(listOf(SnapshotStore.Source.BEFORE_IMPORT, SnapshotStore.Source.MANUAL), kept.map { it.source })
        assertEquals("{\"v\":2}", store.read(kept[0]))
        assertTrue(store.hasToday())
        store.delete(kept[0])
        assertEquals(1, store.list().size)
    }
}
