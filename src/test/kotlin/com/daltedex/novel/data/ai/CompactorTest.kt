/*
 * Checks Compactor, which folds older chat turns into a model-written summary, against scripted
 * FakeAi replies. The first test confirms where compaction stops and that only the older turns are
 * sent for summarising. It then checks that PromptAssembly sends the summary plus the kept tail.
 * The second test covers the cases where compaction is refused or skipped.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CompactorTest {
    /**
     * Ten turns alternating between user (odd numbers) and assistant. Each is padded with 600
     * characters, so the history is long enough for shouldCompact to say yes.
     */
    private val messages = (1..10).map { Message(it % 2 == 1, "第${it}条" + "雾".repeat(600)) }
    private val summary = "作者在写《江雾》，渡口一场已经定稿，结尾还没写。"

    @Test
    fun keepsTheRecentTurnsAndSummarisesTheRest() {
        assertTrue(Compactor.shouldCompact(messages, Compact()))
        FakeAi(listOf(summary)).use { ai ->
            val ok = Compactor.compact(messages, Compact(), ai.relay) as Compactor.Outcome.Ok
            // upto is 6: the first six turns are summarised and the last four kept, which the sent
            // prompt and the assembled turns below both confirm.
            assertEquals(6, ok.compact.upto)
            assertEquals(summary, ok.compact.summary)
            val sent = ai.lastUser(0)
            assertTrue("第6条" in sent && "第7条" !in sent)

            // The next prompt carries the summary and only the four kept turns.
            val turns = PromptAssembly.assemble("体例", "", "", messages, "继续", compact = ok.compact)
            assertTrue(summary in turns[1].content)
            assertEquals(listOf("第7条", "第8条", "第9条", "第10条"), turns.subList(2, 6).map { it.content.substringBefore("雾") })
        }
    }

    @Test
    fun skipsWithTooLittleHistoryNoModelOrATooShortReply() {
        assertFalse(Compactor.shouldCompact(messages.takeLast(4), Compact()))
        // With an empty model name and nothing listening on that loopback port, compact returns
        // Skip rather than throwing.
        assertTrue(Compactor.compact(messages, Compact(), AiRelay("http://127.0.0.1:9", "k", "")) is Compactor.Outcome.Skip)
        FakeAi(listOf("好的")).use { ai ->
            val skip = Compactor.compact(messages, Compact(), ai.relay) as Compactor.Outcome.Skip
            assertTrue("太短" in skip.reason)
        }
    }
}
