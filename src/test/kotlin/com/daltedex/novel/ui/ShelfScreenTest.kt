/*
 * Checks shelfShown's filter-then-sort over four single-chapter books. Their word counts and done
 * flags are chosen to force ties and to split the filters.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.Volume
import org.junit.Assert.assertEquals
import org.junit.Test

class ShelfScreenTest {
    /**
     * Each book has one volume of one chapter, holding `words` copies of 字.
     */
    private fun book(id: String, name: String, words: Int, done: Boolean = false) =
        Book(id, name, done = done, volumes = listOf(Volume("v$id", chaptersRaw = listOf(Chapter("c$id", "章", text = listOf("字".repeat(words)))))))

    private val books = listOf(book("a", "乙", 300), book("b", "甲", 900, done = true), book("c", "丙", 300), book("d", "丁", 50, done = true))

    @Test
    fun filterThenSort() {
        // DEFAULT keeps the list's own order.
        assertEquals(listOf("a", "b", "c", "d"), shelfShown(books, ShelfFilter.ALL, ShelfSort.DEFAULT).map { it.id })
        // SERIAL keeps only the books not marked done.
        assertEquals(listOf("a", "c"), shelfShown(books, ShelfFilter.SERIAL, ShelfSort.DEFAULT).map { it.id })
        assertEquals(listOf("b", "d"), shelfShown(books, ShelfFilter.DONE, ShelfSort.DEFAULT).map { it.id })
        // Most words first; the 300-word tie goes by name in code-unit order (丙 U+4E19 before 乙 U+4E59).
        assertEquals(listOf("b", "c", "a", "d"), shelfShown(books, ShelfFilter.ALL, ShelfSort.WORDS).map { it.id })
        // Name order is code-unit order: 丁 U+4E01, 丙 U+4E19, 乙 U+4E59, 甲 U+7532.
        assertEquals(listOf("丁", "丙", "乙", "甲"), shelfShown(books, ShelfFilter.ALL, ShelfSort.NAME).map { it.name })
        // Filtering comes first: only b and d are done, and 丁 sorts before 甲.
        assertEquals(listOf("d", "b"), shelfShown(books, ShelfFilter.DONE, ShelfSort.NAME).map { it.id })
    }
}
