package com.daltedex.novel.ui

/** items() 的空 contentType 槽位。 */
internal object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
