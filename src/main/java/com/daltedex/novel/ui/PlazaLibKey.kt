/*
 * Adapts key to an index-only lookup by also passing items[index].
 */
package com.daltedex.novel.ui

fun plazaLibKey(key: Function2<Int, Any?, Any>, items: List<Any?>): Function1<Int, Any>{
    return {
        key(it, items[it])
    }
}
