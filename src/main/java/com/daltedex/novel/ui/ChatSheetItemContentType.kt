/*
 * Gives every item a null content type, but still reads items[index], so an out-of-range index
 * throws.
 */
package com.daltedex.novel.ui

internal class ChatSheetItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
