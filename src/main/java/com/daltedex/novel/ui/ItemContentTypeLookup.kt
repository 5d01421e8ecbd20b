package com.daltedex.novel.ui

/** items() 的 contentType 槽位：按 index 取条目再求 contentType。 */
internal class ItemContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) :
    Function1<Int, Any?> {
    /**
     * The index must be within items; contentType receives the item, not the index.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
