/*
 * Maps a list index to the content type its function gives that session.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

class SessionItemContentTypes(private val contentType: (Session) -> Nothing?, private val items: List<Session>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
