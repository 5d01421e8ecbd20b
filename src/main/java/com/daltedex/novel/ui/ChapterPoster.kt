package com.daltedex.novel.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.text.LineBreaker
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Paginates a chapter's text into fixed-size poster pages set in serif type.
 * The text is laid out once with [android.text.StaticLayout]; [renderPage]
 * draws a single page.
 */
class ChapterPoster(
    private val bookName: String,
    private val title: String,
    private val kind: String?,
    paragraphs: List<String>,
) {
    /**
     * Blank paragraphs are dropped, and each kept one gets a two full-width space first-line
     * indent.
     */
    private val body: String = paragraphs
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .joinToString("\n") { "　　$it" }

    /**
     * Pages break between lines, each page holding as many whole lines as fit in ContentHeight.
     */
    private val layout: StaticLayout = StaticLayout.Builder
        .obtain(body, 0, body.length, bodyPaint, BodyWidth)
        .setJustificationMode(LineBreaker.JUSTIFICATION_MODE_INTER_WORD)
        .setLineSpacing(0f, 1.95f)
        .setIncludePad(false)
        .build()

    /** Layout offset of the first line on each page; pages start on line tops. */
    private val pageTops: List<Int> = run {
        val tops = mutableListOf(0)
        for (line in 0 until layout.lineCount) {
            val lineTop = layout.getLineTop(line)
            if (layout.getLineBottom(line) - tops.last() > ContentHeight && lineTop > tops.last()) {
                tops.add(lineTop)
            }
        }
        tops
    }

    /** Number of poster pages; an empty body still takes one. */
    val pageCount: Int = if (layout.height > 0) {
        pageTops.size
    } else {
        1
    }

    /** Non-whitespace characters in the typeset body. */
    val words: Int = body.count { !it.isWhitespace() }

    /**
     * Rasterise one page; [index] is clamped to the valid page range.
     */
    fun renderPage(index: Int): Bitmap {
        // pageCount is at least 1, so this range is never empty.
        val page = index.coerceIn(0, pageCount - 1)
        val bitmap = Bitmap.createBitmap(PageWidth, PageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvas.drawColor(PaperArgb)
        drawHeader(canvas, page)
        drawBody(canvas, page)
        drawFooter(canvas, page)
        return bitmap
    }

    private fun drawHeader(canvas: Canvas, page: Int) {
        canvas.drawText(bookName, Margin.toFloat(), 96f, metaPaint)
        canvas.drawText(title, Margin.toFloat(), 168f, titlePaint)
        if (!kind.isNullOrBlank()) {
            val titleWidth = titlePaint.measureText(title)
            canvas.drawText(kind, Margin + titleWidth + 20f, 168f, kindPaint)
        }
        val numeral = "第 ${page + 1} / $pageCount 页"
        canvas.drawText(numeral, PageWidth - Margin - metaPaint.measureText(numeral), 96f, metaPaint)
        // hairline rule under the whole header block, hugging the typeset margins
        val ruleTop = 278f
        // At 278 to 280 the rule stays above HeaderBase, outside the body clip.
        canvas.drawRect(Margin.toFloat(), ruleTop, (PageWidth - Margin).toFloat(), ruleTop + 2f, rulePaint)
    }

    private fun drawBody(canvas: Canvas, page: Int) {
        // Save and restore keep the clip and translation away from the footer drawn next.
        canvas.save()
        val top = pageTops[page]
        val end = pageTops.getOrElse(page + 1) { top + ContentHeight }
        canvas.clipRect(0, HeaderBase, PageWidth, HeaderBase + minOf(ContentHeight, end - top))
        // lift the page's slice of the layout into the body window
        canvas.translate(Margin.toFloat(), (HeaderBase - top).toFloat())
        layout.draw(canvas)
        canvas.restore()
    }

    private fun drawFooter(canvas: Canvas, page: Int) {
        // Rule at 300 + 1190 + 12 = 1502 and baseline 1536 keep the footer within the 1600 px
        // page.
        val ruleTop = (HeaderBase + ContentHeight + 12).toFloat()
        canvas.drawRect(Margin.toFloat(), ruleTop, (PageWidth - Margin).toFloat(), ruleTop + 2f, rulePaint)
        val baseline = ruleTop + 34f
        // Full-width indent spaces and line breaks count as whitespace, so words leaves them out.
        canvas.drawText("共 $words 字 · 排成 $pageCount 页", Margin.toFloat(), baseline, metaPaint)
        val tail = if (page == pageCount - 1) "— 完 —" else "余下 ${pageCount - page - 1} 页"
        canvas.drawText(tail, PageWidth - Margin - metaPaint.measureText(tail), baseline, metaPaint)
    }

    companion object {
        const val PageWidth = 900
        const val PageHeight = 1600

        private const val Margin = 84
        private const val HeaderBase = 300
        private const val BodyWidth = PageWidth - 2 * Margin
        private const val ContentHeight = 1190

        // fixed paper palette
        private const val PaperArgb = 0xFFF5F4F2.toInt()
        private const val InkArgb = 0xFF1B1A18.toInt()
        private const val FaintArgb = 0xFFA5A09A.toInt()
        private const val RuleArgb = 0xFFE9E5DF.toInt()

        private val serif: Typeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL)
        private val serifBold: Typeface = Typeface.create(Typeface.SERIF, Typeface.BOLD)

        private val bodyPaint = TextPaint().apply {
            isAntiAlias = true; typeface = serif; textSize = 44f; color = InkArgb
        }
        private val titlePaint = TextPaint().apply {
            isAntiAlias = true; typeface = serifBold; textSize = 58f; color = InkArgb
        }
        private val kindPaint = TextPaint().apply {
            isAntiAlias = true; typeface = serif; textSize = 30f; color = FaintArgb
        }
        private val metaPaint = TextPaint().apply {
            isAntiAlias = true; typeface = Typeface.SANS_SERIF; textSize = 28f; color = FaintArgb
        }
        private val rulePaint = Paint().apply {
            isAntiAlias = true; color = RuleArgb
        }
    }
}
