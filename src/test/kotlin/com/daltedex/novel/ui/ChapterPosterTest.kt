/*
 * Checks ChapterPoster's paged image rendering under Robolectric's native graphics. Long text
 * spreads over several pages of fixed size, and page indexes outside the range clamp to the first
 * or last page. A blank chapter still renders one page, with a word count of zero.
 */
package com.daltedex.novel.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Robolectric (native graphics) for StaticLayout and Bitmap.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChapterPosterTest {
    @Test
    fun aLongChapterRunsOverSeveralPagesAndEachPageIsItsOwnImage() {
        val line = "山门外云海翻涌，他站了很久。"
        // Sixty copies of a 14-character line, followed by one whitespace paragraph.
        val poster = ChapterPoster("书名", "第一章", "正文", List(60) { line } + " ")
        assertTrue(poster.pageCount > 1)
        // The count includes punctuation (60 × 14 = 840), and the whitespace paragraph adds
        // nothing.
        assertEquals(60 * line.length, poster.words)
        val first = poster.renderPage(0)
        assertEquals(ChapterPoster.PageWidth to ChapterPoster.PageHeight, first.width to first.height)
        // The pixels differ between pages, so each page draws its own slice of the text.
        assertFalse(first.sameAs(poster.renderPage(1)))
        // Out-of-range pages are clamped to the first and last.
        assertTrue(first.sameAs(poster.renderPage(-3)))
        assertTrue(poster.renderPage(poster.pageCount - 1).sameAs(poster.renderPage(poster.pageCount + 4)))
    }

    @Test
    fun aBlankChapterStillMakesOnePage() {
        val poster = ChapterPoster("书名", "空章", null, listOf("", "   "))
        assertEquals(1, poster.pageCount)
        assertEquals(0, poster.words)
        // Page 2 of a one-page poster clamps to page 0, which still renders at full page height.
        assertEquals(ChapterPoster.PageHeight, poster.renderPage(2).height)
    }
}
