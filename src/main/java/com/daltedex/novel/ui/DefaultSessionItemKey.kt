package com.daltedex.novel.ui

/** Default content type for session items: always null. */
object DefaultSessionItemKey : (Any?) -> Nothing? {
    /**
     * The item is ignored, so every session row shares one content type.
     */
    override fun invoke(item: Any?): Nothing? =
        null
}
