/*
 * Adapts a key function that takes index and item into a lookup by index alone.
 */
package com.daltedex.novel.ui

internal class ChatSheetItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
