package com.daltedex.novel.ui

/**
 * Key or content-type function that returns null for every item.
 */
object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
