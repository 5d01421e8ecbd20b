package com.daltedex.novel.ui

/**
 * Every valid index returns null, so all rows share one null content type.
 */
private class ItemPlaceholder(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Rows have no content type; the item is still looked up so a bad index fails.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
