/*
 * Resets the query state to an empty string when invoked.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

private class ClearQueryAction(private val query: MutableState<String>) : () -> Unit {
    override fun invoke() {
        query.value = ""
    }
}
