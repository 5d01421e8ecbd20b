/*
 * Key function that returns null for every item it is given.
 */
package com.daltedex.novel.ui

object NullItemKey2 : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
