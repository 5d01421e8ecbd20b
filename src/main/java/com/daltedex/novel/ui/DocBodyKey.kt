/*
 * Wraps key so a lazy list gets keys from both index and item.
 */
package com.daltedex.novel.ui

fun docBodyKey(key: Function2<Int, Any?, Any>, items: List<Any?>): Function1<Int, Any>{
    return {
        key(it, items[it])
    }
}
