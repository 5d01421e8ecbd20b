package com.daltedex.novel.ui

import com.daltedex.novel.data.WorkGroup

/** Maps an item index to the key of that group. */
class GroupItemKeys(
    private val key: (WorkGroup) -> Any,
    private val items: List<WorkGroup>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
