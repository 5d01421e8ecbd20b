package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.ImageStore
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.WorkGroup
import com.daltedex.novel.data.ai.agent.AgentDefinition
import com.daltedex.novel.data.ai.agent.CustomAgentDefinition
import com.daltedex.novel.data.ai.agent.ToolPool
import com.daltedex.novel.data.agentById
import com.daltedex.novel.data.builtinAgents
import com.daltedex.novel.data.defaultCustomPrompt
import com.daltedex.novel.data.indexOfAgent
import com.daltedex.novel.data.noteEdit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefsStore = PrefsStore(application)

    private val _profile = MutableStateFlow(prefsStore.readProfile())

    private val _loose = MutableStateFlow(prefsStore.readSessions())

    private val _books = MutableStateFlow(prefsStore.readBooks())

    private val _prefs = MutableStateFlow(prefsStore.read())
    val prefs: StateFlow<ReadingPrefs> = _prefs

    /**
     * 「外观」页的档位——启动读一次盘。
     */
    private val _appearance = MutableStateFlow(prefsStore.readAppearance())

    private val _customAgents = MutableStateFlow(prefsStore.readCustomAgents())

    /** 全部成员：内置在前，自定义在后。 */
    val agents: StateFlow<List<Agent>> = _customAgents
        .map { builtinAgents + it }
        .stateIn(viewModelScope, SharingStarted.Eagerly, builtinAgents + _customAgents.value)

    /**
     * 工作群——群名 + 成员列表。
     */
    private val _groups = MutableStateFlow(prefsStore.readWorkGroups())
    val groups: StateFlow<List<WorkGroup>> = _groups

    /** 内置成员的定义，提示词每次现读。 */
    private val builtinDefinitions: Map<String, AgentDefinition> = mapOf(
        "helper" to CustomAgentDefinition(
            "helper",
            { prefsStore.readAgentPrompt("helper") },
            agentById(builtinAgents, "helper")?.tools.orEmpty(),
        ),
        "mascot" to CustomAgentDefinition(
            "mascot",
            { prefsStore.readAgentPrompt("mascot") },
            agentById(builtinAgents, "mascot")?.tools.orEmpty(),
        ),
        "critic" to CustomAgentDefinition(
            "critic",
            { prefsStore.readAgentPrompt("critic") },
            agentById(builtinAgents, "critic")?.tools.orEmpty(),
        ),
        "writer" to CustomAgentDefinition(
            "writer",
            { prefsStore.readAgentPrompt("writer") },
            agentById(builtinAgents, "writer")?.tools.orEmpty(),
        ),
    )

    /**
     * 选中的一人模型——跨重启带走。
     */
    private val _agentId = MutableStateFlow(prefsStore.readAgentId())

    /** 当前成员在 [agents] 列表中的下标。 */
    val agentIndex: StateFlow<Int> = combine(_agentId, _customAgents) { id, custom ->
        indexOfAgent(builtinAgents + custom, id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, indexOfAgent(agentList, _agentId.value))

    val agentId: StateFlow<String> = _agentId

    private val _aiRelay = MutableStateFlow(prefsStore.readRelay())

    /** 内置 + 自定义成员的当下快照。 */
    private val agentList: List<Agent>
        get() = builtinAgents + _customAgents.value

    private fun definitionOf(agentId: String): AgentDefinition? {
        // A built-in wins over a custom agent with the same id. A custom agent's prompt is read on
        // each call, and defaultCustomPrompt is used when none is stored.
        builtinDefinitions[agentId]?.let { return it }
        val c = _customAgents.value.find { it.id == agentId } ?: return null
        return CustomAgentDefinition(
            c.id,
            { prefsStore.readAgentPromptOrNull(c.id) ?: defaultCustomPrompt },
            c.tools,
        )
    }

    // ----- 跟 AI 聊 -----

    /**
     * 给会话换成员——按下标取，取不到就不动。
     */
    fun setSessionAgent(bookId: String, sessionId: String, agentIndex: Int) {
        // An out-of-range index changes nothing. Both the id and the index are stored.
        val agent = agentList.getOrNull(agentIndex) ?: return
        putSession(sessionId) { it.copy(agentId = agent.id, agentIndex = agentIndex) }
    }

    /**
     * 改会话名——去掉首尾空白后为空就不改。
     */
    fun renameSession(bookId: String, sessionId: String, title: String) {
        val t = title.trim()
        if (t.isEmpty()) return
        putSession(sessionId) { it.copy(title = t) }
    }

    /**
     * @return
     *     -
     *         丢到的会话名
     *     -
     *         丢不到（不存在 / 已收）则 no-op + 回 null
     */
    fun removeSession(bookId: String, sessionId: String): String? {
        // Sessions that don't exist or are no longer alive return null. Removal only stamps
        // dropped and keeps the record, and the returned title is the one read before the update.
        val session = sessionById(sessionId)?.takeIf { it.alive } ?: return null
        putSession(sessionId) { it.copy(dropped = System.currentTimeMillis()) }
        return session.title
    }


    // ----- 段文本存盘（写回 Book） -----

    /**
     * 存盘——改了的段文本写回书。
     *
     * @param key 是章还是文件，这里自己分；章的话顺带记下它为当前章。
     *
     * @param paragraphs 新段，调用方只管传 key 和新段。
     */
    fun saveParagraphs(bookId: String, key: TextKey, paragraphs: List<String>) {
        val old = bookOrNull(bookId) ?: return
        val new = when (key) {
            is TextKey.Chapter -> old.copy(
                volumes = old.volumes.map { v ->
                    if (v.chaptersRaw.none { it.id == key.id }) v
                    else v.copy(chaptersRaw = v.chaptersRaw.map {
                        // Volumes without this chapter keep the same instance. If no volume holds
                        // the id, only lastChapterId changes.
                        if (it.id == key.id) it.copy(paragraphs = paragraphs) else it
                    })
                },
                lastChapterId = key.id,
            )
            is TextKey.Doc -> old.copy(docsRaw = old.docsRaw.map {
                // The paragraphs are joined with "\n", so an empty list stores an empty body.
                if (it.id == key.id) it.copy(body = paragraphs.joinToString("\n")) else it
            })
        }
        updateBook(new.noted(old))
    }

    /** 记一笔字数流水；updatedAt 没动就补成当下。 */
    private fun Book.noted(old: Book): Book {
        // The word delta can be negative. For example, 1200 words cut to 1180 passes -20.
        val b = noteEdit(words - old.words)
        // If noteEdit already changed updatedAt, that value is kept; otherwise it is stamped now.
        return if (b.updatedAt != old.updatedAt) b else b.copy(updatedAt = System.currentTimeMillis())
    }

    // ----- 跟 AI 聊：选区上下文 -----

    /**
     * 存会话的"这轮带哪些"。
     */
    fun setSessionContext(bookId: String, sessionId: String, keys: List<String>) {
        putSession(sessionId) { it.copy(context = keys) }
    }

    // ----- AI 采集上下文 -----

    /**
     * 让中转 AI 自动采集上下文。
     *
     * 异步回 [onResult]（null = 失败，附原因）。
     */
    fun aiPickContext(bookId: String, need: String, onResult: (List<TextKey>?, String) -> Unit) {
        // The early failures call onResult right away on the caller's thread. The launched path
        // runs on Dispatchers.IO, so the callback may arrive off the main thread.
        val book = bookOrNull(bookId) ?: run {
            onResult(null, "这本书不在了")
            return
        }
        val relay = _aiRelay.value
        if (!relay.configured || relay.model.isBlank()) {
            onResult(null, "先去「工作室管理 → 接入」配好中转站")
            return
        }
        // The book and relay are the values read above, before the coroutine starts.
        viewModelScope.launch(Dispatchers.IO) {
            pickContextFor(book, need, relay, this@AppViewModel, onResult)
        }
    }


    // ----- 偏好（设 → 阅读偏好） -----

    /**
     * 设偏好——存内存 + 落盘。
     */
    fun setPrefs(prefs: ReadingPrefs) {
        _prefs.value = prefs
        prefsStore.write(prefs)
    }

    /**
     * 外观档——存内存 + 落盘；
     *
     * 编辑器底图、背景图换掉或去掉时，删旧图。
     */
    fun setAppearance(a: AppearancePrefs) {
        val old = _appearance.value
        // 没资格用玻璃面就退回实色
        val appearance = if (a.surface == SurfacePick.GLASS && !canUseGlass()) a.copy(surface = SurfacePick.SOLID) else a

        _appearance.value = appearance
        prefsStore.writeAppearance(appearance)
        val ctx = getApplication<Application>()
        // Old images are deleted only after the new settings are stored, so stored settings never
        // point at a removed file. An unchanged URI deletes nothing.
        if (old.editorImageUri != appearance.editorImageUri) ImageStore.remove(ctx, old.editorImageUri)
        if (old.backdropUri != appearance.backdropUri) ImageStore.remove(ctx, old.backdropUri)
    }

    /** 是否是联创——memberKind 为 founder 才能用玻璃面。 */
    fun canUseGlass(): Boolean =
        (_profile.value.memberKind.trim() == "founder")

    /** 降级——存着玻璃面却没资格时退回实色并落盘，不经 [setAppearance]。 */
    private fun applyAppearanceGate() {
        // This bypasses setAppearance on purpose, so downgrading the surface never deletes any
        // image.
        val a = _appearance.value
        if (a.surface == SurfacePick.GLASS && !canUseGlass()) {
            val g = a.copy(surface = SurfacePick.SOLID)
            _appearance.value = g
            prefsStore.writeAppearance(g)
        }
    }

    // ----- 工作群 -----

    fun groupById(id: String): WorkGroup? = _groups.value.find { it.id == id }

    /**
     * 存一群——按 id 落盘（新就加、旧就换）。
     */
    fun saveGroup(g: WorkGroup) {
        // A blank name becomes "未名工作群". Blank member ids are dropped and duplicates collapse with
        // first-seen order, so ["a","","a","b"] becomes ["a","b"].
        val g2 = g.copy(
            name = g.name.trim().ifBlank { "未名工作群" },
            memberIds = g.memberIds.filter { it.isNotBlank() }.distinct())
        // Replacing by id moves the saved group to the end of the list.
        val next = _groups.value.filterNot { it.id == g2.id } + g2
        _groups.value = next
        prefsStore.writeWorkGroups(next)
    }

    /**
     * 删一群——删群不删会话：
     *
     * -
     *
     * 书的会话表里挂这群的会话，groupId 清空。
     *
     * -
     *
     * 散的会话在 [_loose] 里，同理。
     *
     * 落盘。
     */
    fun removeGroup(id: String) {
        _groups.value = _groups.value.filterNot { it.id == id }
        // Groups are written at once, while the session changes below go through scheduleSave.
        prefsStore.writeWorkGroups(_groups.value)
        // Books with no session in this group keep the same instance.
        _books.value = _books.value.map { book ->
            if (book.sessionsRaw.none { it.groupId == id }) book
            else book.copy(sessionsRaw = book.sessionsRaw.map {
                // Sessions outlive their group and only lose the link, with groupId set to "".
                if (it.groupId == id) it.copy(groupId = "") else it
            })
        }
        _loose.value = _loose.value.map {
            if (it.groupId == id) it.copy(groupId = "") else it
        }
        scheduleSave()
    }

    /**
     * 新建一群并存下，回新群 id。
     */
    fun newGroup(name: String, memberIds: List<String>): String {
        // The id is "g" followed by the current time in milliseconds.
        val g = WorkGroup("g" + System.currentTimeMillis(), name, memberIds)
        saveGroup(g)
        return g.id
    }

    /**
     * 按 id 取成员（内置 + 自定义），取不到回 null。
     */
    fun agentByIdNow(id: String): Agent? = agentById(agentList, id)

    /**
     * 按 id 找成员下标。
     */
    fun indexOfAgentNow(id: String): Int = indexOfAgent(agentList, id)

    fun setAgentIndex(index: Int) {
        // An out-of-range index yields null, which setAgentId ignores.
        val pick = agentList.getOrNull(index)
        setAgentId(pick?.id)
    }

    /**
     * 设当前成员——传 id，在册才往里，并落盘。
     */
    fun setAgentId(id: String?) {
        if (id == null) return
        // Only ids present in the current list are stored, so the saved id named an agent when it
        // was set.
        if (agentByIdNow(id) == null) return // 无效 id，不往里
        _agentId.value = id
        prefsStore.writeAgentId(id)
    }

    // ----- 自定义成员 CRUD -----

    /**
     * 添一自定义成员——[name] / [duty] 进名册，[prompt] 进盘；名字为空回 null。
     *
     * 工具只收 [ToolPool.names] 里认的。
     */
    fun addAgent(name: String, duty: String, prompt: String, tools: List<String>): String? {
        val safeName = name.trim()
        val safeDuty = duty.trim()
        val safePrompt = prompt.trim().ifBlank { defaultCustomPrompt }
        // A blank name returns before anything is written. The prompt falls back to
        // defaultCustomPrompt, and tools outside ToolPool.names are dropped.
        if (safeName.isEmpty()) return null
        // The id is "u" followed by the current time in milliseconds.
        val id = "u" + System.currentTimeMillis()
        val c = Agent(
            id = id,
            name = safeName,
            duty = safeDuty.ifBlank { "自定义成员" },
            tools = tools.filter { it in ToolPool.names },
            custom = true,
        )
        // The prompt is written before the agent joins the list, so anything reacting to the new
        // list can already read the prompt for its id.
        prefsStore.writeAgentPrompt(id, safePrompt)
        _customAgents.value = _customAgents.value + c
        prefsStore.writeCustomAgents(_customAgents.value)
        return id
    }

    /**
     * 删一自定义成员；正选着它时，换到第一位就绪的内置成员。
     */
    fun removeAgent(id: String): Boolean {
        val c = _customAgents.value.find { it.id == id } ?: return false
        _customAgents.value = _customAgents.value.filterNot { it.id == id }
        prefsStore.writeCustomAgents(_customAgents.value)
        prefsStore.removeAgentPrompt(c.id)
        // If no built-in agent is ready, null is passed, so setAgentId leaves the stored id as it
        // was. The list and prompt are already updated before this runs, so only built-ins are
        // considered.
        if (_agentId.value == id) setAgentId(builtinAgents.firstOrNull { definitionOf(it.id)?.ready() == true }?.id)
        return true
    }
}
