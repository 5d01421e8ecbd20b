package com.daltedex.novel.ui

class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be a valid index into items, else IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
