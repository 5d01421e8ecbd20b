package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.looseTrashItems
import com.daltedex.novel.data.trashItems

// Newest deletions first.
fun sortedTrashItems(books: List<Book>, sessions: List<Session>): List<TrashItem> =
    (books.flatMap { it.trashItems() } + looseTrashItems(sessions))
        .sortedByDescending { it.deletedAt }
