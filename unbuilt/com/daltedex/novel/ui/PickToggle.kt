/*
 * Click handler that calls setKey for its key, book and picked set with the inverse of the checked
 * value captured when it was built.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.MutableState

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.TextKey

internal class PickToggle(
    private val key: TextKey,
    private val checked: Boolean,
    private val book: Book,
    private val pickedDelegate: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        setKey(book, pickedDelegate, key, !checked)
    }
}
