package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.autoWriterChapter
import com.daltedex.novel.data.ai.StepEvent
import com.daltedex.novel.data.ai.ToolLoop
import com.daltedex.novel.data.ai.agent.AgentContext
import com.daltedex.novel.data.ai.rag.LibRag
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private companion object

    /**
     * Only one ask gate is live at a time; each new run replaces it and closes the previous one.
     */
    @Volatile private var liveAsk: AskGate? = null
    private val _lib: MutableStateFlow<List<LibItem>>
    private val libBodyCache: ConcurrentHashMap<String, String>
    private val _lastLocation: MutableStateFlow<LastLocation?>
    private val _aiBusy: MutableStateFlow<String?>
    private val _aiRelay: MutableStateFlow<AiRelay>

        private fun planAi(book: Book, session: Session, userText: String, contextText: String, onNotify: (String) -> Unit, agentIdOverride: String? = null, groupMembers: List<String> = emptyList()): AiPlan? {
        val relay = _aiRelay.value
        // Both a configured relay and a non-blank default model are required before any agent is
        // resolved.
        if (!relay.configured || relay.model.isBlank()) { onNotify("先去「工作室管理 → 接入」配好中转站并选一个默认模型"); return null }
        val agent = agentByIdNow(agentIdOverride ?: session.resolvedAgentId())
        val def = agent?.let { definitionOf(it.id) }
        if (agent == null || def == null || !def.ready()) { onNotify("「" + (agent?.name ?: "AI") + "」还没接通道 —— 在「工作室」里挑一个标着「在岗」的"); return null }
        val tools = def.tools(AgentContext(
            book, _lib.value,
            { item -> libBodyCache[item.id] ?: item.text },
            { query, items -> rankLibrary(query, items) },
            { bookOrNull(book.id) ?: book },
            if (book.id.isNotBlank()) AgentEditorFor(book.id) else null,
            AppEditorImpl()))
        return AiPlan(agent.name, def.buildTurns(session.messages, userText, withDefaultContext(agent.id, book, contextText), tools, agent.name, groupMembers, session.compact), tools, def.allowedActions)
    }

        private fun rankLibrary(query: String, items: List<LibItem>): List<LibRag.Hit>? {
        // A null result means no ranking: no embedding channel, an unconfigured one, or a search
        // that threw.
        val ch = defaultChannel(AiChannelKind.EMBEDDING) ?: return null
        if (!ch.configured) return null
        val relay = relayOf(ch)
        return runCatching {
            LibRag.search(query, items, { item -> libBodyCache[item.id] ?: item.text }, relay.baseUrl, relay.apiKey, relay.model, File(getApplication<Application>().filesDir, "ai/rag"))
        }.getOrNull()
    }

    private fun withDefaultContext(agentId: String, book: Book, contextText: String): String {
        // The fallback context is only for the "writer" agent, and only when the caller passed
        // blank context.
        if (contextText.isNotBlank() || agentId != "writer") return contextText
        // The last location is used only when it belongs to this book.
        val last = _lastLocation.value?.takeIf { it.bookId == book.id }
        val chapter = autoWriterChapter(book, last?.key) ?: return contextText
        return "【要接着写的那一章】\n" + chapter.display(book.chapterOrder(chapter.id)) + "（已写 " + chapter.words + " 字）\n\n" + chapter.text.filter { it.isNotBlank() }.joinToString("\n")
    }

    private fun runAi(sessionId: String, plan: AiPlan, onNotify: (String) -> Unit): Job {
        _aiBusy.value = sessionId
        // Closing the earlier gate ends any ask still waiting in an older run before the new gate
        // takes over.
        liveAsk?.close()
        val gate = AskGate().also { liveAsk = it }
        return viewModelScope.launch(Dispatchers.IO) {
            ensureFreshAccess()
            syncActiveChannel()
            val relay = _aiRelay.value
            val messageAt = System.currentTimeMillis()
            val content = StringBuilder(); val steps = ArrayList<AiStep>(); var lastCommit = 0L
            val cards = ArrayList<AgentCard>()
            // Ask callbacks block this IO coroutine on the gate for at most 120_000 ms (two
            // minutes).
            val outcome = runCatching { ToolLoop.run(
                relay, plan.turns, plan.tools,
                { chunk -> content.append(chunk)
                    val now = System.currentTimeMillis()
                    // Streamed text is committed at most about once per 150 ms, so chunks after
                    // the last commit may only appear in the final commit below.
                    if (now - lastCommit > 150) { lastCommit = now; commitStep(content, steps, cards, sessionId, messageAt) } },
                { e -> stepEvent(steps, content, cards, sessionId, messageAt, e) },
                ::applyAction,
                plan.allowedActions,
                { card ->
                    if (cards.none { it.title == card.title && it.kind == card.kind }) { cards.add(card); commitStep(content, steps, cards, sessionId, messageAt) } },
                { _ -> gate.await(120_000L) }) }
            gate.close()
            // A newer run may already own liveAsk, so it is cleared only if it is still this gate.
            if (liveAsk === gate) liveAsk = null
            withContext(Dispatchers.Main) {
                _aiBusy.value = null
                val failure = outcome.exceptionOrNull()
                if (failure != null) onNotify("请求失败：" + (failure.message ?: failure.javaClass.simpleName))
                commitStep(content, steps, cards, sessionId, messageAt)
            }
            // Compaction failures are swallowed; the reply is already committed.
            runCatching { maybeCompact(sessionId) }
        }
    }

    private fun commitStep(content: StringBuilder, steps: List<AiStep>, cards: List<AgentCard>, sessionId: String, messageAt: Long) {
        val printed = content.toString()
        // The loop keeps mutating these lists, so the session gets copies.
        val snapshot = steps.toList(); val cardSnapshot = cards.toList()
        // Only a trailing non-user message is rewritten, and its first non-zero timestamp is kept.
        putSession(sessionId) { s -> s.copy(messages = s.messages.mapIndexed { idx, msg ->
            if (idx == s.messages.lastIndex && !msg.fromUser) msg.copy(text = printed, steps = snapshot, cards = cardSnapshot, at = msg.at.takeIf { value -> value > 0L } ?: System.currentTimeMillis(), elapsed = (System.currentTimeMillis() - messageAt).coerceAtLeast(0L)) else msg }) }
    }

    private fun stepEvent(steps: MutableList<AiStep>, content: StringBuilder, cards: List<AgentCard>, sessionId: String, messageAt: Long, event: StepEvent) {
        // Done closes the most recent unfinished step; with none open it changes nothing but still
        // commits.
        when (event) {
            is StepEvent.Start -> steps += AiStep(event.label)
            is StepEvent.Done -> steps.indexOfLast { !it.done }.takeIf { it >= 0 }?.let { index -> steps[index] = steps[index].copy(done = true, note = event.note) }
            is StepEvent.Think -> steps += AiStep(event.label, done = true, collapsed = true)
        }
        commitStep(content, steps, cards, sessionId, messageAt)
    }

        fun answerAsk(sessionId: String, msgIndex: Int, cardIndex: Int, text: String): Boolean {
        markCardAnswered(sessionId, msgIndex, cardIndex, text)
        // The card is marked answered even when no gate is waiting; the result tells whether the
        // answer reached a run.
        return liveAsk?.offer(text) == true
    }

        fun skipAsk(sessionId: String, msgIndex: Int, cardIndex: Int) {
        markCardAnswered(sessionId, msgIndex, cardIndex, "")
        liveAsk?.offer("你自己定，按你的判断往下做，不要再问这个问题")
    }

        private fun markCardAnswered(sessionId: String, msgIndex: Int, cardIndex: Int, answer: String) {
        putSession(sessionId) { s ->
            val msg = s.messages.getOrNull(msgIndex) ?: return@putSession s
            val msgCards = msg.cards.toMutableList()
            // Out-of-range indices or an already answered card leave the session unchanged.
            val card = msgCards.getOrNull(cardIndex)?.takeIf { !it.done } ?: return@putSession s
            msgCards[cardIndex] = card.copy(done = true, answer = answer)
            s.copy(messages = s.messages.toMutableList().apply { set(msgIndex, msg.copy(cards = msgCards)) })
        }
    }
}
