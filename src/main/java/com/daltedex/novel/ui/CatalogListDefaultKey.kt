/*
 * Maps any item to null and ignores the argument entirely.
 */
package com.daltedex.novel.ui

private object CatalogListDefaultKey : (Any) -> Any? {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Any? = null
}
