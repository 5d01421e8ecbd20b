/*
 * Suspending check that is true only for counts of one or more.
 */
package com.daltedex.novel.ui

private class PositiveCount : suspend (Int) -> Boolean {
    override suspend fun invoke(count: Int): Boolean {
        return count > 0
    }
}
