package com.daltedex.novel.ui

import android.app.Application
import android.net.Uri
import com.daltedex.novel.data.LibStore

/** Imports the picked images under the book id; returns what was kept and the total bytes. */
fun importImages(uris: List<Uri>, ctx: Application, bookId: String): Pair<ArrayList<String>, Long> {
    val kept = ArrayList<String>(uris.size)
    var bytes = 0L
    // Failed images are skipped and add no bytes; idx still counts them, so it is each uri's
    // position in the picked list.
    uris.forEachIndexed { idx, u ->
        LibStore.importImage(ctx, bookId, u, idx)?.let { (p, sz) -> kept.add(p); bytes += sz }
    }
    return kept to bytes
}
