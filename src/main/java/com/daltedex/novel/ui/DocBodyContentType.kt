/*
 * Indexes items first, so an out-of-range index throws, then returns null.
 */
package com.daltedex.novel.ui

// Every chapter shares the same (null) content type.
fun docBodyContentType(items: List<Any?>): Function1<Int, Any?>{
    return {
        items[it]
        null
    }
}
