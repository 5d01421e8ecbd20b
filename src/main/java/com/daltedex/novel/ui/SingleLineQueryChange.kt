/*
 * Writes the edited text to query with every newline removed; for example, "a\nb" becomes "ab".
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

private class SingleLineQueryChange(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text.replace("\n", "")
    }
}
