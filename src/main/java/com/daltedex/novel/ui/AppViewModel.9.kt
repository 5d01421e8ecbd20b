package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TextKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var _loose: MutableStateFlow<List<Session>>
    private var sessionSeq = 0

    /** 把某会话第 messageIndex 条消息里与 card 同 kind/title/payload 的卡片标为已完成。 */
    private fun markCardDone(bookId: String, sessionId: String, messageIndex: Int, card: AgentCard) {
        val b = bookOrNull(bookId) ?: return
        val next = b.sessionsRaw.map { ss ->
            if (ss.id != sessionId) ss
            else ss.copy(
                messages = ss.messages.mapIndexed { i, m ->
                    if (i != messageIndex) m
                    else m.copy(cards = m.cards.map { c ->
                        if (c.kind == card.kind && c.title == card.title && c.payload == card.payload) c.copy(done = true) else c
                    })
                }
            )
        }
        updateBook(b.copy(sessionsRaw = next))
    }

    private lateinit var _books: MutableStateFlow<List<Book>>

    // ── 藏书 ──
    private lateinit var _lib: MutableStateFlow<List<LibItem>>
    private fun takeOutOfLib(id: String) {
        _lib.value = _lib.value.filter { it.id != id }; scheduleSave()
    }

    // ── 阅读器最近停靠 ──

    private lateinit var _lastLocation: MutableStateFlow<LastLocation?>

    /** 上报阅读器最近停靠。key 非空 → 记到该处；key=null → 换书时只记书、锚置空，同一本书则保留原记录。 */
    fun rememberLocation(bookId: String, key: TextKey? = null) {
        val cur = _lastLocation.value
        _lastLocation.value = when {
            key != null -> LastLocation(bookId, key)
            // key == null on the same book keeps the stored anchor; a different book resets it to
            // null.
            cur == null || cur.bookId != bookId -> LastLocation(bookId, null)
            else -> cur
        }
    }

    // ── 当前助手 ──
    private lateinit var _agentId: MutableStateFlow<String>
    lateinit var aiBusy: StateFlow<String>
        private set

    /** hostOf：会话所在的工作区，优先未删除的，找不到再看已删除的。 */
    private fun hostOf(sessionId: String): Book? =
        _books.value.firstOrNull { it.deletedAt == 0L && it.sessionsRaw.any { ss -> ss.id == sessionId } }
            ?: _books.value.firstOrNull { it.sessionsRaw.any { ss -> ss.id == sessionId } }

    /** sessionById：全会话池查找（工作区 + 散会话，含回收站）。 */
    fun sessionById(sessionId: String): Session? =
        hostOf(sessionId)?.sessionsRaw?.firstOrNull { it.id == sessionId }
            ?: _loose.value.firstOrNull { it.id == sessionId }

    /** allSessions：工作区会话 + 活的散会话，按 updatedAt 降序。 */
    fun allSessions(): List<Session> =
        (_books.value.flatMap { it.sessions } + _loose.value.filter { it.alive }).sortedByDescending { it.updatedAt }

    /** workspacesOf：会话所属（未删除）工作区的名称列表，散会话为空。 */
    fun workspacesOf(sessionId: String): List<String> =
        _books.value.filter { it.deletedAt == 0L && it.sessionsRaw.any { ss -> ss.id == sessionId } }.map { it.name }

    /** workspaceIdOf：会话所属工作区 id（空=散会话） */
    fun workspaceIdOf(sessionId: String): String = hostOf(sessionId)?.id ?: ""

    /** putSession：就地改某会话，工作区 / 散 都写对地方。 */
    internal fun putSession(sessionId: String, f: (Session) -> Session) {
        val host = hostOf(sessionId)
        // The book path writes through updateBook; only the loose path calls scheduleSave here.
        if (host != null) { updateBook(host.copy(sessionsRaw = host.sessionsRaw.map { if (it.id == sessionId) f(it) else it })); return }
        // An unknown id changes nothing and skips the save.
        if (_loose.value.none { it.id == sessionId }) return
        _loose.value = _loose.value.map { if (it.id == sessionId) f(it) else it }
        scheduleSave()
    }

    /** newSession：起新会话，返回其 id。
     *  bookId 空白 / 传 null → 落到散会话池；bookId 显式传 → 落该工作区（找不到返回 null）。
     *  groupId→归到某工作群。 */
    fun newSession(bookId: String?, groupId: String = ""): String? {
        val isLoose = bookId.isNullOrBlank()
        // bookId is non-null here because isLoose is false.
        val book = if (isLoose) null else bookOrNull(bookId!!)
        if (!isLoose && book == null) return null
        // A blank or unknown groupId leaves the session ungrouped with a default name.
        val g = groupId.takeIf { it.isNotBlank() }?.let { groupById(it) }
        val now = System.currentTimeMillis()
        val name = if (g != null) {
            "${g.name.ifBlank { "未名工作群" }} · ${clockLabel(now)}"  // 工作群会话名 = 工作群名 + 当前时间
        } else {
            "新对话 ${allSessions().size + 1}"
        }
        // The per-instance counter keeps ids distinct when two sessions are created in the same
        // millisecond, e.g. "s<millis>_3" then "s<millis>_4".
        val sid = "s${System.currentTimeMillis()}_${++sessionSeq}"
        // 会话沿用当前助手 (_agentId) 及其序号
        val session = Session(sid, name, now, _agentId.value, g?.id ?: "", indexOfAgentNow(_agentId.value).coerceAtLeast(0))
        if (isLoose) { _loose.value = listOf(session) + _loose.value; scheduleSave() }
        else updateBook(book!!.copy(sessionsRaw = listOf(session) + book.sessionsRaw))
        return session.id
    }

    /** attachWorkspace：散会话 → 挂上工作区。成功回 true。 */
    fun attachWorkspace(sessionId: String, bookId: String): Boolean {
        val book = bookOrNull(bookId) ?: return false; val s = sessionById(sessionId) ?: return false
        // Already attached: returns true without touching state or saving.
        if (book.sessionsRaw.any { it.id == sessionId }) return true                                // 已属该工作区，幂等
        _loose.value = _loose.value.filter { it.id != sessionId }                            // 从对话池摘除
        // Strip the id from every book, deleted ones included, so a session belongs to at most one
        // workspace.
        _books.value = _books.value.map { x -> if (x.sessionsRaw.any { it.id == sessionId }) x.copy(sessionsRaw = x.sessionsRaw.filter { it.id != sessionId }) else x }  // 工作区单归属，先全池清同 id
        val s1 = sessionById(sessionId) ?: s                                                          // 再取一次，取不到用先前的
        updateBook(book.copy(sessionsRaw = listOf(s1) + book.sessionsRaw))                            // 进工作区
        scheduleSave(); return true
    }

    /** detachWorkspace：摘出工作区，放回散会话池。对话本身不删。 */
    fun detachWorkspace(sessionId: String) {
        val host = hostOf(sessionId) ?: return
        // first cannot miss, because hostOf found this id in host.
        val s = host.sessionsRaw.first { it.id == sessionId }
        updateBook(host.copy(sessionsRaw = host.sessionsRaw.filter { it.id != sessionId }))            // 出工作区
        // hostOf may return a deleted book, so this can also pull a session out of the recycle
        // bin.
        _loose.value = listOf(s) + _loose.value                                                      // 进对话池
        scheduleSave()
    }

    fun appendMessage(bookId: String, sessionId: String, text: String) {
        putSession(sessionId) { it.copy(messages = it.messages + Message(true, text)) }
    }

}
