package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.ai.Compactor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /** 没有对应书时用的占位书 */
    private val NO_WORKSPACE = Book(id = "__local__", name = "")

    private val _books = MutableStateFlow<List<Book>>(emptyList())

    /** 同一时刻只允许一条 AI 对话 */
    private val _aiBusy = MutableStateFlow<String?>(null)

    /** 系统的 AI 中继（压缩也走它） */
    private val _aiRelay = MutableStateFlow(AiRelay())

    /** 重新生成——把最后那条 AI 回复删掉、用同样的提问重问一遍 */
    fun regenerate(bookId: String, sessionId: String, contextText: String, onNotify: (String) -> Unit): Boolean {
        if (!requireAi(onNotify)) return false
        // 后台预热库缓存，失败忽略
        viewModelScope.launch(Dispatchers.IO) { runCatching { warmLibCache() } }
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        if (_aiBusy.value != null) { onNotify("上一条还在生成 —— 等它说完"); return false }
        val sess = sessionById(sessionId) ?: return false
        val msgs = sess.messages.toMutableList()
        // Drop every trailing non-user message, not just one, so that `last` is always the most
        // recent user question.
        while (msgs.isNotEmpty() && !msgs.last().fromUser) msgs.removeAt(msgs.lastIndex)
        val last = msgs.lastOrNull() ?: run { onNotify("这场对话里还没有你的提问"); return false }
        // The history passed to planAi excludes that question, because its text is passed
        // separately as the prompt.
        val base = sess.copy(messages = msgs.dropLast(1))
        val plan = planAi(book, base, last.text, contextText, onNotify) ?: return false
        // Keep the question and append an empty AI reply stamped with the plan's agent, for runAi
        // to fill in.
        putSession(sessionId) { it.copy(
            messages = msgs + Message(false, "", plan.agentName, at = System.currentTimeMillis())
        ) }
        runAi(sessionId, plan, onNotify)
        return true
    }

    /** 编辑并重发——改写某条你发过的话：截掉它及之后的消息、用新文字重问 */
    fun editAndResend(bookId: String, sessionId: String, index: Int, newText: String, contextText: String, onNotify: (String) -> Unit): Boolean {
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        if (_aiBusy.value != null) { onNotify("上一条还在生成 —— 等它说完"); return false }
        val sess = sessionById(sessionId) ?: return false
        val old = sess.messages.getOrNull(index)
        if (old == null || !old.fromUser) return false
        val text = newText.trim()
        if (text.isEmpty()) { onNotify("改成一个空句子就发不出去了"); return false }
        // take(index) drops the edited message and everything after it. For example, with five
        // messages and index 2, messages 0 and 1 remain.
        val msgs = sess.messages.take(index)
        val base = sess.copy(messages = msgs)   // 历史 = 第 index 条之前（不含这条）
        val plan = planAi(book, base, text, contextText, onNotify) ?: return false
        val now = System.currentTimeMillis()
        putSession(sessionId) { s ->
            val nm = msgs + Message(true, text, at = now) +
                Message(false, "", plan.agentName, at = now)
            // 压缩水位超过新的消息条数时重置
            s.copy(messages = nm, compact = if (s.compact.upto > nm.size) Compact() else s.compact)
        }
        runAi(sessionId, plan, onNotify)
        return true
    }

    // ── 会话记忆压缩 ──

    /** 用户手动「压缩记忆」——忽略阈值强制压一次，完成或失败都给一句反馈 */
    fun compactSession(sessionId: String, onNotify: (String) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val sess = sessionById(sessionId) ?: run {
                withContext(Dispatchers.Main) { onNotify("找不到这场对话") }
                return@launch
            }
            // Any exception becomes null, which is reported as a failure just like a non-Ok
            // outcome.
            val out = runCatching { doCompact(sess) }.getOrNull()
            withContext(Dispatchers.Main) {
                if (out is Compactor.Outcome.Ok) {
                    putSession(sessionId) { it.copy(compact = out.compact) }
                    onNotify("记忆已压缩")
                } else {
                    onNotify("这次没压成，稍后再试")
                }
            }
        }
    }

    /** 历史超过阈值就后台压缩、结果写回该会话；压缩失败不打扰 */
    private fun maybeCompact(sessionId: String) {
        val s = sessionById(sessionId) ?: return
        if (!Compactor.shouldCompact(s.messages, s.compact)) return
        viewModelScope.launch(Dispatchers.IO) {
            // This compacts the snapshot taken at the check, but writes only `compact` back onto
            // whatever the session holds by then.
            val out = runCatching { doCompact(s) }.getOrNull()
            if (out is Compactor.Outcome.Ok) withContext(Dispatchers.Main) {
                putSession(sessionId) { it.copy(compact = out.compact) }
            }
        }
    }

    /** 真去压一次：先刷新访问凭证、同步当前通道，再交给 Compactor */
    private suspend fun doCompact(s: Session): Compactor.Outcome {
        ensureFreshAccess()
        syncActiveChannel()
        // The callback stores the relay's updated state, so later calls use it.
        return Compactor.compact(s.messages, s.compact, _aiRelay.value) { _aiRelay.value = it }
    }

    /** 按书名找书（忽略已删除的）——先精确名，回退模糊包含 */
    private fun findBookByName(q: String): Book? {
        // For example, " 《Foo》 " becomes "Foo".
        val t = q.trim().removeSurrounding("《", "》").trim()
        if (t.isEmpty()) return null
        // An exact name wins over an earlier book whose name only contains the query. A nonzero
        // deletedAt marks a deleted book.
        return _books.value.firstOrNull { it.deletedAt == 0L && it.name == t }
            ?: _books.value.firstOrNull { it.deletedAt == 0L && it.name.contains(t, ignoreCase = true) }
    }

    private companion object
}
