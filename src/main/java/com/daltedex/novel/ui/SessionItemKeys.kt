package com.daltedex.novel.ui

import com.daltedex.novel.data.Session

/** Maps an item index to the key of that session. */
class SessionItemKeys(
    private val key: (Session) -> Any,
    private val items: List<Session>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
