/*
 * Suspend predicate that is true for counts of one or more and false for zero or negatives.
 */
package com.daltedex.novel.ui

internal object ChatSheetPositiveCount : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean = count > 0
}
