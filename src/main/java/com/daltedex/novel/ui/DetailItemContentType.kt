/*
 * Adapts an item-level contentType function to the index-based lambda that lazy lists expect.
 */
package com.daltedex.novel.ui

/** 按下标取出条目，再交给 contentType 求其槽位类型。 */
class DetailItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
