/*
 * Builds a row key by handing key the index and the item there.
 */
package com.daltedex.novel.ui

private class ItemKeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
