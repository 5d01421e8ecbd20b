package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.WorkGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    @Volatile
    private var liveAsk: AskGate? = null
    private val NO_WORKSPACE: Book
    private val _aiBusy = MutableStateFlow<String?>(null) // 正在生成回复的会话 sessionId

    fun sendAiMessage(
        bookId: String,
        sessionId: String,
        userText: String,
        contextText: String,
        onNotify: (String) -> Unit,
    ): Boolean {
        if (!requireAi(onNotify)) return false
        // The cache warm-up runs in the background and its failure is swallowed, so it never
        // blocks or fails the send.
        viewModelScope.launch(Dispatchers.IO) { runCatching { warmLibCache() } }
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        // Read before closing the pending ask, so the busy notice below can say which case it is.
        val wasAsking = liveAsk != null
        // Any pending ask is closed even when this send is then refused as busy.
        liveAsk?.close()
        // Only one generation runs at a time across all sessions, because _aiBusy holds a single
        // sessionId.
        if (_aiBusy.value != null) {
            onNotify(
                if (wasAsking) "\u5b83\u521a\u95ee\u4e86\u4f60\u4e00\u53e5\uff0c\u6b63\u5728\u6536\u5c3e \u2014\u2014 \u7a0d\u7b49\u4e00\u4e0b\u518d\u53d1\uff1b\u76f4\u63a5\u70b9\u4e0a\u9762\u90a3\u4e2a\u9009\u9879\u66f4\u5feb"
                else "\u4e0a\u4e00\u6761\u8fd8\u5728\u751f\u6210 \u2014\u2014 \u7b49\u5b83\u8bf4\u5b8c"
            )
            return false
        }
        val session = sessionById(sessionId) ?: return false
        // 群聊会话(且群可用)走群发
        val group = session.groupId.ifBlank { null }?.let { groupById(it) }?.takeIf { it.usable }
        if (group != null) {
            return sendGroupMessage(book, session, group, userText, contextText, onNotify)
        }
        val plan = planAi(book, session, userText, contextText, onNotify) ?: return false
        val now = System.currentTimeMillis()
        // The user message and an empty reply placeholder named after plan.agentName are added in
        // one update with the same timestamp.
        putSession(sessionId) {
            it.copy(
                messages = it.messages +
                    Message(isUser = true, text = userText, time = now) +
                    Message(isUser = false, text = "", agentName = plan.agentName, time = now)
            )
        }
        runAi(sessionId, plan, onNotify)
        return true
    }

    private fun sendGroupMessage(
        book: Book,
        session: Session,
        group: WorkGroup,
        userText: String,
        contextText: String,
        onNotify: (String) -> Unit,
    ): Boolean {
        val members = group.memberIds.mapNotNull { agentByIdNow(it) }
        // Fewer than two resolvable members returns false before anything is added to the session.
        if (members.size < 2) return false
        val names = members.map { it.name }
        // 被 @ 到的成员回答；没人被 @ 时交给 helper，没有 helper 则交给第一个非 mascot 成员
        val responders = members.filter { userText.contains("@" + it.name) }.ifEmpty {
            listOfNotNull(members.firstOrNull { it.id == "helper" } ?: members.firstOrNull { it.id != "mascot" })
        }
        if (responders.isEmpty()) return false
        val sid = session.id
        putSession(sid) {
            it.copy(messages = it.messages + Message(isUser = true, text = userText, time = System.currentTimeMillis()))
        }
        viewModelScope.launch(Dispatchers.IO) {
            _aiBusy.value = sid
            // 成员依次发言，后一位能看到前面的回复
            for ((i, agent) in responders.withIndex()) {
                // Later responders re-read the session so they see earlier replies, and the loop
                // stops if the session is gone.
                val current = if (i == 0) session else sessionById(sid) ?: break
                val prompt = if (i == 0) {
                    userText
                } else {
                    buildString {
                        if (responders.size == 1) {
                            append("\uff08\u7fa4\u804a\uff09\u4f5c\u8005\u8fd9\u6b21\u70b9\u540d\u53ea\u53eb\u4e86\u4f60\uff08\u300c")
                                .append(agent.name)
                                .append("\u300d\uff09\u3002\n\u4e0a\u9762\u662f\u8fd9\u573a\u5bf9\u8bdd\u5df2\u6709\u7684\u5185\u5bb9\uff0c\u53ef\u4ee5\u76f4\u63a5\u53c2\u8003\u3002")
                        } else {
                            append("\uff08\u7fa4\u804a\uff09\u7fa4\u91cc\u521a\u624d\u5df2\u7ecf\u6709\u4eba\u8bf4\u8fc7\u4e86\uff0c\u5c31\u662f\u4e0a\u9762\u90a3\u4e9b\u3002\u73b0\u5728\u8f6e\u5230\u4f60\uff08\u300c")
                            append(agent.name).append("\u300d\uff09\u8bf4\u3002")
                        }
                        append("\u4f60\u53ef\u4ee5\u8865\u5145\u4ed6\u6ca1\u60f3\u5230\u7684\u3001\u53ef\u4ee5\u4e0d\u540c\u610f\u4ed6\uff0c\u4e5f\u53ef\u4ee5\u76f4\u63a5\u63a5\u7740\u5f80\u4e0b\u5199 \u2014\u2014 \u4f46\u522b\u91cd\u590d\u522b\u4eba\u5df2\u7ecf\u8bf4\u6e05\u695a\u7684\u4e8b\uff0c\u4e5f\u522b\u5047\u88c5\u90a3\u662f\u4f60\u81ea\u5df1\u8bf4\u7684\u3002")
                    }
                }
                val plan = planAi(book, current, prompt, contextText, onNotify, agent.id, names) ?: break
                putSession(sid) {
                    it.copy(
                        messages = it.messages +
                            Message(isUser = false, text = "", agentName = plan.agentName, time = System.currentTimeMillis())
                    )
                }
                // join() makes the members answer strictly one after another.
                runAi(sid, plan, onNotify).join()
                // Sets sid as busy again after each reply, so the flag stays set between members.
                _aiBusy.value = sid
            }
            // 会话的当前成员落到最后一位发言者
            responders.lastOrNull()?.let { last ->
                putSession(sid) {
                    // If the agent is not found, the index -1 becomes 0.
                    it.copy(agentId = last.id, agentIndex = indexOfAgentNow(last.id).coerceAtLeast(0))
                }
            }
            // Cleared only after every responder has finished or the loop has stopped.
            _aiBusy.value = null
        }
        return true
    }

    fun callMember(sessionId: String, agentId: String, onNotify: (String) -> Unit): Boolean {
        if (_aiBusy.value != null) {
            onNotify("\u4e0a\u4e00\u6761\u8fd8\u5728\u751f\u6210 \u2014\u2014 \u7b49\u5b83\u8bf4\u5b8c")
            return false
        }
        val session = sessionById(sessionId) ?: return false
        val agent = agentByIdNow(agentId) ?: return false
        val book = bookOrNull(workspaceIdOf(sessionId)) ?: NO_WORKSPACE
        // Without a group, no member names are passed.
        val names = groupById(session.groupId)?.memberIds?.mapNotNull { agentByIdNow(it)?.name } ?: emptyList()
        val plan = planAi(
            book,
            session,
            "\uff08\u88ab\u70b9\u540d\uff09\u4f5c\u8005\u628a\u4f60\u53eb\u6765\u4e86\uff0c\u4e0a\u9762\u662f\u8fd9\u573a\u5bf9\u8bdd\u5df2\u6709\u7684\u5185\u5bb9\u3002\u4f60\u662f\u300c" +
                agent.name + "\u300d\uff0c\u8bf4\u8bf4\u4f60\u7684\u770b\u6cd5\u3002",
            "",
            onNotify,
            agentId,
            names,
        ) ?: return false
        putSession(sessionId) {
            it.copy(
                messages = it.messages +
                    Message(isUser = false, text = "", agentName = plan.agentName, time = System.currentTimeMillis())
            )
        }
        runAi(sessionId, plan, onNotify)
        return true
    }
}
