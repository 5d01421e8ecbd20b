/*
 * Keeps each imported book in its own directory under filesDir/library/<id>, holding re-encoded
 * page images and a UTF-8 body text file. An import reads picked content through the
 * ContentResolver: readText loads and decodes text, splitChapters finds heading offsets, writeBody
 * stores the text and importImage stores each image. Every per-book path goes through dirFor,
 * which creates the directory as a side effect, so lookups and removeAll make it exist first.
 * Failures are caught by runCatching and come back as null, an empty string or zero.
 */
package com.daltedex.novel.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import kotlin.math.max

/** Compression + storage primitives for the imported library. */
object LibStore {
    private const val ImageMaxSide = 1600
    private const val Quality = 88
    private const val BodyFile = "body.txt"
    private const val Root = "library"

    private fun root(ctx: Context): File = File(ctx.filesDir, Root)
    /**
     * Calls mkdirs on every call, so callers can write straight into the returned directory
     * without checking it.
     */
    fun dirFor(ctx: Context, id: String): File = File(root(ctx), id).apply { mkdirs() }

    /**
     * A blank name, or a name that isn't an existing regular file, gives null.
     */
    fun imageFile(ctx: Context, id: String, name: String): File? =
        if (name.isBlank()) null else File(dirFor(ctx, id), name).takeIf { it.isFile }
    fun bodyFile(ctx: Context, id: String, name: String): File? =
        if (name.isBlank()) null else File(dirFor(ctx, id), name).takeIf { it.isFile }

    /** Decode, downsample by powers of two toward ImageMaxSide, re-encode (jpg,
     *  or png if the bitmap has alpha) into the book dir. Returns (fileName, sizeBytes). */
    fun importImage(ctx: Context, id: String, uri: Uri, index: Int): Pair<String, Long>? = runCatching {
        val dir = dirFor(ctx, id)
        val resolver = ctx.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This first pass decodes only the header into bounds, so no pixels are allocated.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@runCatching null
        var sample = 1
        // Doubles the sample while halving still leaves the long side at least ImageMaxSide; a
        // 5000x3000 image stops at sample 2 and decodes at about 2500x1500.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= ImageMaxSide) sample *= 2
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        // A second stream is opened because the bounds pass consumed the first one.
        val bmp = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return@runCatching null
        val alpha = bmp.hasAlpha()
        val ext = if (alpha) "png" else "jpg"
        val fmt = if (alpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        val name = "p$index.$ext"
        val out = File(dir, name)
        out.outputStream().use { bmp.compress(fmt, Quality, it) }
        // The reported size is the encoded file length on disk, not the bitmap's memory size.
        bmp.recycle()
        name to out.length()
    }.getOrNull()

    fun writeBody(ctx: Context, id: String, text: String): Long? = runCatching {
        val f = File(dirFor(ctx, id), BodyFile)
        // Each call overwrites the one body file for this book.
        f.writeText(text, Charsets.UTF_8)
        f.length()
    }.getOrNull()

    fun readBody(ctx: Context, id: String, name: String): String =
        runCatching { bodyFile(ctx, id, name)?.readText(Charsets.UTF_8) ?: "" }.getOrElse { "" }

    fun removeAll(ctx: Context, id: String) {
        runCatching { dirFor(ctx, id).deleteRecursively() }
    }

    fun usedBytes(ctx: Context): Long =
        root(ctx).takeIf { it.exists() }
            ?.walkTopDown()?.filter { it.isFile }?.sumOf { it.length() } ?: 0L

    /** Read a SAF-picked text file, with an in-memory size cap and a UTF-8
     *  → GBK fallback. Newlines are normalized to \n. */
    fun readText(ctx: Context, uri: Uri): String? = runCatching {
        val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@runCatching null
        // The 40 MiB cap is checked only after the whole stream is in memory; an empty file also
        // gives null.
        if (bytes.isEmpty() || bytes.size > 40 * 1024 * 1024) return@runCatching null
        val text = runCatching {
            // A fresh decoder reports malformed input instead of replacing it, so invalid UTF-8
            // throws and the text is decoded as GBK instead.
            val dec = Charsets.UTF_8.newDecoder()
            dec.decode(ByteBuffer.wrap(bytes)).toString()
        }.getOrElse { String(bytes, Charset.forName("GBK")) }
        // Replacing \r\n first stops CRLF endings from turning into two newlines; any lone \r is
        // converted afterwards.
        text.replace("\r\n", "\n").replace('\r', '\n')
    }.getOrNull()

    fun displayName(ctx: Context, uri: Uri): String =
        runCatching {
            ctx.contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // A missing column or an empty cursor gives null, which falls back to the URI's
                // last path segment and then to an empty string.
                if (i >= 0 && c.moveToFirst()) c.getString(i) else null
            }
        }.getOrNull() ?: uri.lastPathSegment?.substringAfterLast('/') ?: ""

    /** Split plain text into chapters at headings like 第12章 / 第34回 /
     *  第一章（开篇）. Each entry holds the heading title and the heading's
     *  start index in the text. */
    fun splitChapters(text: String): List<LibChapter> {
        // MULTILINE lets ^ and $ match at each line, so a heading must fill a whole line: optional
        // spaces, tabs or ideographic spaces, 第, one to eight numeral characters, one unit
        // character, then up to 40 more characters.
        val chapterRe = Regex(
            "^[ \\t\u3000]*(第[ \\t\u3000]*[0-9\u96F6\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D\u5341\u767E\u5343\u4E24]{1,8}[ \\t\u3000]*[\u7AE0\u56DE\u8282\u7BC7][^\\n]{0,40})$",
            setOf(RegexOption.MULTILINE),
        )
        val hits = chapterRe.findAll(text).toList()
        // at is the match start, so any leading indentation is included; text with no headings
        // gives an empty list.
        return hits.map { m ->
            LibChapter(title = m.groupValues[1].trim(), at = m.range.first)
        }
    }
}
