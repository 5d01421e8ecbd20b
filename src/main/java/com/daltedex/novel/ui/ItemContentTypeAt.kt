package com.daltedex.novel.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * p1 must index items; out-of-range positions throw IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
