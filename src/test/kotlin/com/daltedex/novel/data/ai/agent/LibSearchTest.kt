/*
 * Checks LibSearch's keyword ranking. An item holding more of the query words ranks above one
 * holding fewer, and items matching none are left out. The snippet is the matching text, and a
 * blank query returns nothing.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.LibItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LibSearchTest {
    @Test
    fun theItemHoldingTheQueryWordsRanksFirst() {
        val items = listOf(
            LibItem("a", title = "杂记", text = "今天江边风很大"),
            LibItem("b", title = "渡口", text = "江上起了雾，渡口的船没开"),
            LibItem("c", title = "天气", text = "清早的雾"),
            LibItem("d", title = "人物", text = "陈砚是个老吏"),
        )
        val hits = LibSearch.search(items, "渡口的雾")
        assertEquals(listOf("b", "c"), hits.map { it.item.id })
        assertEquals("江上起了雾，渡口的船没开", hits[0].snippet)
        assertTrue(LibSearch.search(items, " ").isEmpty())
    }
}
