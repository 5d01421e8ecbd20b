package com.daltedex.novel.ui

import android.app.Application
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.ui.AppViewModel.BookIngest

/** Writes the book text under the id. null = the write failed, and everything stored under the id is removed. */
internal fun writeBookBody(ctx: Application, id: String, ingest: BookIngest): Long? {
    // The cast throws unless ingest is Ok, so callers must check before writing.
    val len = LibStore.writeBody(ctx, id, (ingest as BookIngest.Ok).text)
    if (len == null) LibStore.removeAll(ctx, id)
    return len
}
