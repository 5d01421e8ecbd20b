package com.daltedex.novel.ui

import android.app.Application
import com.daltedex.novel.data.LibStore

/** Removes everything stored under the book id. */
fun clearImages(ctx: Application, bookId: String) = LibStore.removeAll(ctx, bookId)
