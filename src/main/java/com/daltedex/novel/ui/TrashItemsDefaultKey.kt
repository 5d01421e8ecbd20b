package com.daltedex.novel.ui

// Default content-type provider when the caller supplies none: every item maps to null,
// so all rows share one content type.
internal object TrashItemsDefaultKey : (Any?) -> Any? {
    /**
     * Ignores the item, so rows never differ by content type.
     */
    override fun invoke(item: Any?): Any? = null
}
