/*
 * Adapts a per-item key function into a lookup by index over items.
 */
package com.daltedex.novel.ui

class KeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
