/*
 * Builds a click handler that passes the chip index i to onSection.
 */
package com.daltedex.novel.ui

internal fun docSectionClick(onSection: Function1<Int, Unit>, i: Int): Function0<Unit>{
    return {
        onSection(i)
    }
}
