package com.daltedex.novel.ui

/** Default content type for group items: always null. */
object DefaultGroupItemKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every group row shares one content type.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
