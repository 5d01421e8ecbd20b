/*
 * Key function that returns null for every item passed in.
 */
package com.daltedex.novel.ui

object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
