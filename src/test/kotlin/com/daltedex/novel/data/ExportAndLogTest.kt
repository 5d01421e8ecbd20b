/*
 * Checks Book's exports and writing log on a fixed sample that has a blank paragraph, a
 * placeholder chapter name and an untitled volume.
 */
package com.daltedex.novel.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportAndLogTest {
    private val book = Book(
        id = "b", name = "长夜", intro = "一个\n故事",
        volumes = listOf(
            Volume("v1", "少年游", listOf(Chapter("c1", "开篇", text = listOf("天亮了。", " ")), Chapter("c2", "章节名待定"))),
            Volume("v2", "", listOf(Chapter("c3", "归来", text = listOf("完")))),
        ),
        docsRaw = listOf(DocNode("d1", title = "人物"), DocNode("d2", parentId = "d1", title = "主角", body = "少年")),
    )

    @Test
    fun bookExportsAsMarkdownAndText() {
        val md = book.markdown(ExportScope.PROJECT)
        // The intro's line break becomes a space inside the quote.
        assertTrue(md.startsWith("# 长夜\n\n> 一个 故事\n\n"))
        assertTrue(md.contains("## 第一卷　少年游"))
        assertTrue(md.contains("### 第一章　开篇\n\n天亮了。"))
        assertTrue(md.contains("## 第二卷\n") && md.contains("### 第三章　归来"))
        assertTrue(md.contains("主角") && md.contains("少年"))
        assertFalse(book.markdown(ExportScope.MANUSCRIPT).contains("主角"))

        val txt = book.plainText(ExportScope.MANUSCRIPT)
        // The blank paragraph is dropped, and the placeholder name 章节名待定 prints as the bare 第二章.
        // Each line starts with two full-width spaces.
        assertTrue(txt.startsWith("长夜\n一个 故事\n\n　　第一卷　少年游\n\n　　第一章　开篇\n\n　　天亮了。\n\n　　第二章\n\n"))
        assertTrue(book.plainText(ExportScope.PROJECT).contains("以下是大纲与设定，不属于正文"))
        // The name is trimmed and each / and ? becomes _, and a blank name falls back to 未命名.
        assertEquals("a_b_", sanitizeFileName(" a/b? "))
        assertEquals("未命名", sanitizeFileName("  "))
    }

    @Test
    fun writingLogCountsDailyWordsAndStreak() {
        val mon = LocalDate.of(2026, 12, 14)
        // 300 yesterday, then 500 and -100 today, gives 400 today and a two-day streak.
        var b = book.noteEdit(300, mon.minusDays(1)).noteEdit(500, mon).noteEdit(-100, mon)
        assertEquals(400, b.wordsToday(mon))
        assertEquals(400, b.todayWords)
        assertEquals(2, b.streak)
        assertEquals(400, b.wordsThisWeek(mon))
        // An unwritten today keeps yesterday's streak; a missed day breaks it.
        assertEquals(2, b.liveStreak(mon.plusDays(1)))
        assertEquals(0, b.liveStreak(mon.plusDays(2)))
        // Deleting more than today's words never stores a negative count.
        b = b.noteEdit(-1000, mon)
        assertEquals(0, b.wordsToday(mon))
        // globalDayLog sums the books per day. Today, b has 0 after the clamp and the other book
        // has 50, while yesterday's 300 is b's alone.
        val shelf = globalDayLog(listOf(b, book.noteEdit(50, mon)))
        assertEquals(50, shelf.wordsToday(mon))
        assertEquals(300, shelf.wordsOn(mon.minusDays(1)))
    }
}
