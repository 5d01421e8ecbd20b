package com.daltedex.novel.ui

import android.app.Application
import android.net.Uri
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.ui.AppViewModel.BookIngest

/** Reads and checks an imported txt; a Bad result carries the reason shown to the reader. */
internal fun ingestBook(ctx: Application, uri: Uri): BookIngest {
    val raw = LibStore.readText(ctx, uri)
        ?: return BookIngest.Bad("这个文件读不出来 —— 换一个 txt 试试")
    val text = raw.trim()
    if (text.isEmpty()) return BookIngest.Bad("这个文件是空的")
    // Measured after trimming, so surrounding whitespace cannot lift a short text past 200
    // characters.
    if (text.length < 200) return BookIngest.Bad("太短了，不像一本书 —— 用「记一句」更合适")
    val filename = LibStore.displayName(ctx, uri)
    // "notes.txt" gives "notes"; ".txt" leaves nothing, so the fallback title is used.
    val derived = filename.substringBeforeLast('.').ifBlank { "导入的书" }
    val chapters = LibStore.splitChapters(text)
    return BookIngest.Ok(text, derived, filename, chapters)
}
