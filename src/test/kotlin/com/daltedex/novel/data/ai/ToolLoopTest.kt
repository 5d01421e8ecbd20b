/*
 * Drives ToolLoop.run with scripted FakeAi replies to check the tool protocol. Tags in a reply run
 * tools against a book editor and a shelf editor, and the results go back as the next user turn.
 * The loop ends on a reply with no tags, or after the same call repeats. Editor and Shelf are
 * minimal in-memory implementations in which only the methods the scripts reach do anything; the
 * rest raise errors. A third test checks how ask and action cards are parsed from reply text and
 * filtered by an agent's allowed actions.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.Volume
import com.daltedex.novel.data.ai.agent.AgentContext
import com.daltedex.novel.data.ai.agent.AppEditor
import com.daltedex.novel.data.ai.agent.AssistantAgentDefinition
import com.daltedex.novel.data.ai.agent.BookEditor
import com.daltedex.novel.data.ai.agent.ChatAgentDefinition
import com.daltedex.novel.data.ai.agent.ToolPool
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ToolLoopTest {
    private val start = Book("b1", "江雾", volumes = listOf(Volume("v1", "上卷", listOf(Chapter("c1", "渡口", text = listOf("雾起。"))))))

    /** Test-local hands over the data classes (the app's own, AgentEditorFor, is private to the ViewModel). */
    private class Editor(var book: Book) : BookEditor {
        override fun listBook() = book.chapters.joinToString("、") { it.name }
        // Matches chapters by name across all volumes, leaves the volume argument unused, and
        // replaces book with a new copy so that bookNow sees the change.
        override fun writeChapter(target: String, volume: String, paragraphs: List<String>): String {
            book = book.copy(volumes = book.volumes.map { v ->
                v.copy(chaptersRaw = v.chaptersRaw.map { if (it.name == target) it.copy(text = paragraphs) else it })
            })
            return "《$target》写好了"
        }
        override fun editChapter(target: String, op: String, a: String, b: String) = error("not in this test")
        override fun renameChapter(target: String, name: String) = error("not in this test")
        override fun deleteChapter(target: String) = error("not in this test")
        override fun outlineList() = error("not in this test")
        override fun outlineCreate(parent: String, title: String, body: String) = error("not in this test")
        override fun outlineWrite(target: String, body: String) = error("not in this test")
        override fun outlineMove(target: String, parent: String, position: Int) = error("not in this test")
        override fun moveChapter(target: String, volume: String, position: Int) = error("not in this test")
    }

    private class Shelf : AppEditor {
        val books = mutableListOf("江雾")
        override fun listBooks() = books.joinToString("\n")
        override fun createBook(title: String) = "建好了《$title》".also { books += title }
        override fun renameBook(target: String, newTitle: String) = error("not in this test")
        /**
         * Always throws, so the loop's reporting of a failing tool can be checked.
         */
        override fun deleteBook(target: String) = error("书架锁住了")
        override fun setTheme(mode: String) = error("not in this test")
        override fun currentTheme() = error("not in this test")
    }

    /**
     * An assistant with a fixed system prompt and every name in ToolPool.names.
     */
    private val helper = AssistantAgentDefinition("helper", { "你是助手" }, ToolPool.names)

    @Test
    fun toolTagsRunOnTheEditorsAndResultsGoBackUntilAReplyHasNone() {
        // The first reply has a line of text followed by three tool tags. write_chapter takes
        // pipe-separated arguments: the chapter, the volume, then one field per paragraph.
        val replies = listOf(
            "先看看。\n<tool>list_book:</tool><tool>write_chapter:渡口|上卷|雾散了。|船到了。</tool><tool>create_book:临江雪</tool>",
            "写好了。",
        )
        FakeAi(replies).use { ai ->
            val editor = Editor(start); val shelf = Shelf()
            val tools = helper.tools(AgentContext(start, bookNow = { editor.book }, editor = editor, appEditor = shelf))
            val steps = mutableListOf<StepEvent>(); val usage = mutableListOf<TokenUsage>()
            // The two trailing callbacks collect step events and per-request token usage.
            val r = ToolLoop.run(ai.relay, helper.buildTurns(emptyList(), "把渡口写完", ""), tools, {}, { steps += it }, { usage += it })

            // Text outside the tags from each round is kept and joined with a newline, and the
            // tags themselves are stripped.
            assertEquals("先看看。\n写好了。", r.text)
            assertEquals(listOf("雾散了。", "船到了。"), editor.book.chapters[0].text)
            assertEquals(listOf("江雾", "临江雪"), shelf.books)
            assertEquals(2, ai.requests.size)
            val fed = ai.lastUser(1)
            // All results from one round come back in a single user turn, in call order. Each is
            // headed by the tool name, with its arguments in parentheses when there are any.
            assertTrue(fed.startsWith("【工具结果 · list_book】\n渡口\n\n【工具结果 · write_chapter（渡口|上卷|雾散了。|船到了。）】\n《渡口》写好了"))
            // The turn also states how many rounds remain. Three calls were made yet 11 remain, so
            // the count is in rounds, not calls.
            assertTrue("【工具结果 · create_book（临江雪）】\n建好了《临江雪》" in fed && "还剩 11 次" in fed)
            // There is one Start event per tool call, three in all; the second reply has no tags
            // and adds none.
            assertEquals(3, steps.count { it is StepEvent.Start })
            // One entry per request, each from FakeAi's fixed usage frame and not flagged as
            // estimated.
            assertEquals(listOf(TokenUsage(12, 3, false), TokenUsage(12, 3, false)), usage)
        }
    }

    @Test
    fun unknownFailingReadOnlyAndRepeatedCallsAreAnsweredAndTheLoopEnds() {
        // Round one mixes an unknown tool, a tool whose editor throws and a write tool with no
        // book editor. Rounds two to four repeat the same read call.
        val replies = listOf(
            "<tool>nope:x</tool><tool>delete_book:江雾</tool><tool>chapter_meta:渡口|delete</tool>",
            "<tool>list_book:</tool>",
            "<tool>list_book:</tool>",
            "<tool>list_book:</tool>",
        )
        FakeAi(replies).use { ai ->
            // No editor: write tools refuse, list_book still reads the book it was given.
            val tools = helper.tools(AgentContext(start, appEditor = Shelf()))
            val r = ToolLoop.run(ai.relay, listOf(ChatTurn("user", "删书")), tools, {})

            val first = ai.lastUser(1)
            assertTrue("没有叫 nope 的工具" in first)
            assertTrue("工具 delete_book 出错：书架锁住了" in first)
            assertTrue("【工具结果 · chapter_meta（渡口|delete）】\n我现在只能读、不能改。" in first)
            // With no editor, list_book renders the book held in the context: title with character
            // count, then volumes and numbered chapters.
            assertTrue("《江雾》3 字\n第一卷 · 上卷\n  · 第一章 · 渡口（3 字）" in ai.lastUser(2))
            // The second identical call is answered with a note that nothing changed. The third
            // ends the loop with no further request, and the returned text explains the stall.
            assertTrue("完全一样" in ai.lastUser(3))
            assertEquals(4, ai.requests.size)
            assertTrue(r.text.startsWith("—— 它连着几轮都在查同样的东西，没能往下推进。"))
        }
    }

    @Test
    fun cardsAreParsedAndKeptOnlyAsTheAgentsActionsAllow() {
        // The ask card lists its options after the full-width bar, separated by pipes. The action
        // tag with no colon is dropped. Only the first colon, full-width or not, splits action
        // from payload, so the payload keeps its own colon.
        val raw = "好。<ask>结尾要哪种｜悲|喜</ask><action>insert_text：他说:走</action><action>save_library:渡口的雾</action><action>无冒号</action>"
        val parsed = ToolLoop.parseCards(raw)
        assertEquals(listOf("ask", "action", "action"), parsed.map { it.kind })
        assertEquals(listOf("悲", "喜"), parsed[0].options)
        // An action card's title is not in the tag; it is filled in from the action name.
        assertEquals(listOf("insert_text", "他说:走", "把这段写进正文"), parsed[1].let { listOf(it.action, it.payload, it.title) })

        FakeAi(listOf(raw)).use { ai ->
            val seen = mutableListOf<AgentCard>()
            val chat = ChatAgentDefinition { "闲聊" }
            // Only one of the two action cards survives the chat agent's allowedActions, while the
            // ask card is kept, and onCard receives exactly the kept list.
            val r = ToolLoop.run(ai.relay, listOf(ChatTurn("user", "hi")), chat.tools(AgentContext(start)), {},
                allowedActions = chat.allowedActions, onCard = { seen += it })
            // Card tags are removed from the returned text.
            assertEquals("好。", r.text)
            assertEquals(listOf("结尾要哪种", "存进资料库"), r.cards.map { it.title })
            assertEquals(r.cards, seen)
        }
    }
}
