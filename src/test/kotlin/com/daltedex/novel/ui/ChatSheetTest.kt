/*
 * Checks the chat sheet's plain helpers against fixed inputs: mention finding and styling, speaker
 * colours, clock labels, and the answer and apply-card actions. The actions are driven through
 * plain lambdas and a mutable state, so each branch can be forced. withMentionStyle is composable,
 * so composeOnce runs it in a throwaway composition over NoNodes, an applier that ignores every
 * node operation.
 */
package com.daltedex.novel.ui

import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.daltedex.novel.data.AgentCard
import java.util.Calendar
import kotlin.coroutines.EmptyCoroutineContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric only for withMentionStyle: a composition calls android.os.Trace.
@RunWith(RobolectricTestRunner::class)
class ChatSheetTest {
    @Test
    fun mentionsAreAtNamesInTheTextLongestFirst() {
        val names = listOf("林", "老周", "林秋")
        // "@林秋" holds "@林" but mentions only 林秋; a name written without "@" is not a mention.
        assertEquals(listOf("林秋"), mentionNamesIn("@林秋 你先说，老周等等", names))
        // The result lists names longest first, not in the order they appear in the text.
        assertEquals(listOf("林秋", "林"), mentionNamesIn("@林 和 @林秋", names))
        assertEquals(emptyList<String>(), mentionNamesIn("", names))
    }

    @Test
    fun everyAtMentionIsStyledAndPlainNamesAreNot() {
        val text = "@阿九 和阿九，还有 @阿九"
        val styled = composeOnce { withMentionStyle(text, listOf("阿九")) }
        assertEquals(text, styled.text)
        // Spans are end-exclusive and include the @: 0 to 3 covers the first "@阿九" and 11 to 14
        // the last. The bare 阿九 at 5 gets no span.
        assertEquals(listOf(0 to 3, 11 to 14), styled.spanStyles.map { it.start to it.end })
        assertTrue(styled.spanStyles.all { it.item.fontWeight == FontWeight.Medium })
    }

    @Test
    fun speakerColourComesFromTheNameEvenForNegativeHashes() {
        // Int.MIN_VALUE % 6 is -2, which wraps to 4, the same slot as a hash of 4.
        assertEquals(Int.MIN_VALUE, "polygenelubricants".hashCode())
        assertEquals(speakerColor("\u0004"), speakerColor("polygenelubricants"))
        // A one-char string hashes to its char code, so these strings hash to 4, 10, 0 and 1. 10
        // must share the colour of 4, and 0 and 1 must differ.
        assertEquals(speakerColor("\u0004"), speakerColor("\u000a"))
        assertNotEquals(speakerColor("\u0000"), speakerColor("\u0001"))
    }

    @Test
    fun clockLabelIsBlankWithoutATime() {
        assertEquals("", clockLabel(0))
        // set() leaves seconds and milliseconds at the current time's values. The expected label
        // holds only the zero-padded hours and minutes.
        val at = Calendar.getInstance().apply { set(2024, Calendar.MAY, 6, 9, 7) }.timeInMillis
        assertEquals("09:07", clockLabel(at))
    }

    @Test
    fun anAnswerNobodyWaitsForIsSentAsAMessage() {
        val sent = mutableListOf<Pair<String, Boolean>>()
        val include = mutableStateOf(true)
        var waiting = true
        val answer = ChatSheetAnswerAskAction({ msg, card, text -> msg == 3 && card == 1 && text == "北上" && waiting }, 3,
            { text, withCurrent -> sent += text to withCurrent; true }, include)
        // The predicate still reports the card as waiting, so this call sends nothing. The second
        // call, with waiting false, goes to send, and its flag is false because include now is.
        answer(1, "北上")
        waiting = false
        include.value = false
        answer(1, "北上")
        assertEquals(listOf("北上" to false), sent)
    }

    @Test
    fun applyingACardAlwaysSaysSomething() {
        val said = mutableListOf<String>()
        val card = AgentCard(kind = "action", title = "写进第三章")
        ChatSheetApplyCardAction({ i, c -> if (i == 2 && c == card) "已写进第三章" else null }, 2) { said += it }(card)
        ChatSheetApplyCardAction({ _, _ -> null }, 2) { said += it }(card)
        // When the apply lambda gives null, the action still says a fallback line, so every call
        // adds exactly one entry.
        assertEquals(listOf("已写进第三章", "这张卡现在执行不了"), said)
    }

    /** Runs a composable once in a bare composition (it emits no nodes) and returns its value. */
    private fun composeOnce(block: @Composable () -> AnnotatedString): AnnotatedString {
        var out: AnnotatedString? = null
        val composition = Composition(NoNodes, Recomposer(EmptyCoroutineContext))
        // setContent composes at once here, so out is set before dispose. out!! fails if block
        // never ran.
        composition.setContent { out = block() }
        composition.dispose()
        return out!!
    }

    private object NoNodes : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }
}
