package com.daltedex.novel.ui

class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items' bounds, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
