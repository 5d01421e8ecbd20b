/*
 * Maps a list index to the content type its function gives that work group.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.WorkGroup

class GroupItemContentTypes(private val contentType: (WorkGroup) -> Nothing?, private val items: List<WorkGroup>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
