/*
 * Indexes items first, so a bad index throws, then returns null.
 */
package com.daltedex.novel.ui

// Every library row shares the same (null) content type.
fun plazaLibContentType(items: List<Any?>): Function1<Int, Any?>{
    return {
        items[it]
        null
    }
}
