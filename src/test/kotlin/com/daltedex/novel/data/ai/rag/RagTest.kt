/*
 * Covers the retrieval pieces. Chunking splits an item's text into overlapping chunks, each
 * prefixed with the title. LibRag embeds the items and the query through FakeAi and ranks chunks
 * by cosine similarity. Memory is cleared first so that vectors cached by another test cannot
 * change the call count.
 */
package com.daltedex.novel.data.ai.rag

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.ai.FakeAi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RagTest {
    @Test
    fun longTextSplitsIntoTitledOverlappingChunks() {
        // Eight lines of 153 characters plus seven newlines, 1231 characters in all, which splits
        // into three chunks.
        val body = (1..8).joinToString("\n") { "第${it}段" + "字".repeat(150) }
        val chunks = Chunking.split("i1", "人物", body)
        assertEquals(listOf(0, 1, 2), chunks.map { it.index })
        assertTrue(chunks.all { it.text == "人物\n" + it.body })
        // Consecutive chunks overlap: each body begins with the last 80 characters of the previous
        // one.
        assertTrue(chunks[1].body.startsWith(chunks[0].body.takeLast(80)))
        // Blank text still yields a single chunk whose body is the title.
        assertEquals(listOf(Chunk("i2", 0, "人物", "人物")), Chunking.split("i2", "人物", " "))
    }

    @Test
    fun searchRanksChunksByCosineToTheQuery() {
        LibRag.clearMemoryForTest()
        // Vectors are (has fog char, has boat char, 0.5). The query is (1, 0, 0.5), and the fog
        // item matches it exactly for a score of 1.0. The boat item is (0, 1, 0.5), so its score
        // is 0.25 / 1.25 = 0.2.
        FakeAi(embed = { t -> listOf(if ('雾' in t) 1f else 0f, if ('船' in t) 1f else 0f, 0.5f) }).use { ai ->
            val items = listOf(
                LibItem("boat", title = "交通", text = "渡口有一条船"),
                LibItem("fog", title = "天气", text = "江上起了大雾"),
                LibItem("img", kind = "image", text = "雾"),
            )
            val hits = LibRag.search("雾", items, { it.text }, ai.base, "k", "emb")!!
            assertEquals(listOf("fog", "boat"), hits.map { it.itemId })
            assertEquals(1.0, hits[0].score, 1e-6)
            assertEquals(0.2, hits[1].score, 1e-6)
            // The query and both text items take a single embeddings request, and the image item
            // is not among the hits.
            assertEquals(1, ai.embedCalls)
            // An empty embedding model name returns null rather than an empty hit list.
            assertNull(LibRag.search("雾", items, { it.text }, ai.base, "k", ""))
        }
    }
}
