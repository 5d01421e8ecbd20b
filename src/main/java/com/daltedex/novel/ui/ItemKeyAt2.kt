package com.daltedex.novel.ui

class ItemKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must be within items' bounds, otherwise the lookup throws.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
