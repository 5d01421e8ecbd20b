package com.daltedex.novel.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.RefreshGate
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.builtinAgents
import com.daltedex.novel.data.ensureOutline
import com.daltedex.novel.data.db.NovelDatabase
import com.daltedex.novel.data.db.assemble
import com.daltedex.novel.data.db.assembleLib
import com.daltedex.novel.data.db.toDomain
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private companion object

    private val dao = NovelDatabase.get(app).novel()
    private val prefsStore = PrefsStore(app)
    private val snapshots = SnapshotStore(app)

    /* ── 账号与会员 ───────────────────────────────────────────────── */

    private val _account = MutableStateFlow(prefsStore.readAccount())
    val account = _account.asStateFlow()
    /**
     * The initial value uses the same test as the map, so signed-in screens do not briefly appear
     * signed out at startup.
     */
    val signedIn: StateFlow<Boolean> = _account.map { it?.refresh?.isNotBlank() == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _account.value?.refresh?.isNotBlank() == true)

    /** 会员身份：启动时从本地读出，已登录时在后台刷新。 */
    private val _profile = MutableStateFlow(
        CloudProfile(prefsStore.readMemberNo(), prefsStore.readMemberKind(), prefsStore.readMemberTier())
    )
    val cloudProfile = _profile.asStateFlow()

    /** 最近一次网关操作的失败原因 */
    private val _gwError = MutableStateFlow<String?>(null)
    val gwError = _gwError.asStateFlow()

    /** access 令牌刷新的闸门 */
    private val refreshGate = RefreshGate()

    /**
     * viewModelScope dispatches on Main.immediate, so on the main thread this body runs during
     * construction up to its first suspension. Anything it touches before suspending must be
     * declared above.
     */
    init {
        // 先换新 access 令牌，已登录再刷新会员身份
        viewModelScope.launch {
            ensureFreshAccess()
            // The profile is refreshed only after the access token has been renewed, and only when
            // an account is stored.
            if (_account.value != null) refreshProfile()
        }
    }

    private val _login = MutableStateFlow(LoginState())
    val login = _login.asStateFlow()

    /** 登录弹窗是否打开 */
    private val _loginOpen = MutableStateFlow(false)
    val loginOpen = _loginOpen.asStateFlow()

    // ── 新用户引导 ────────────────────────────────────────────────────────────
    // 引导是否已完成，存于 [PrefsStore]。
    private val _onboarded = MutableStateFlow(prefsStore.readOnboarded())
    val onboarded = _onboarded.asStateFlow()

    /**
     * ignoreUnknownKeys tolerates extra fields in stored data, and encodeDefaults writes default
     * values out explicitly.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** 不属于任何书的「散会话」，启动时从数据库读出。 */
    private val _loose = MutableStateFlow<List<Session>>(emptyList())
    val looseSessions: StateFlow<List<Session>> = _loose

    private val NO_WORKSPACE: com.daltedex.novel.data.Book = com.daltedex.novel.data.Book("", "")

    /** 书架：书文件夹，含分卷、章节、资料。启动时从 Room 读出,装配成域层模型。 */
    private val _books = MutableStateFlow<List<com.daltedex.novel.data.Book>>(emptyList())
    /**
     * _books keeps deleted books so trash can list them. This view hides them.
     */
    val books = _books.map { list -> list.filterNot { it.isDeleted } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 回收站：合并已删除的书与散会话，最近删除的在前。 */
    val trash: StateFlow<List<com.daltedex.novel.data.TrashItem>> =
        kotlinx.coroutines.flow.combine(_books, _loose) { books, loose ->
            val books2 = books.filter { it.isDeleted }.map { com.daltedex.novel.data.TrashItem.BookItem(it) }
            // Deleted books and loose sessions are merged and sorted by deletedAt, newest first.
            val loose2 = loose.filter { it.isDeleted }.map { com.daltedex.novel.data.TrashItem.SessionItem(it) }
            (books2 + loose2).sortedByDescending { it.deletedAt }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 资料库条目 */
    private val _lib = MutableStateFlow<List<com.daltedex.novel.data.LibItem>>(emptyList())
    val lib = _lib.asStateFlow()

    /** 资料正文的内存缓存，`docId → body`。 */
    internal val libBodyCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** 每日用量，供「使用账本」用。 */
    private val _usageDays = MutableStateFlow<List<com.daltedex.novel.data.UsageDay>>(emptyList())
    val usageDays = _usageDays.asStateFlow()
    val usageSummary: StateFlow<com.daltedex.novel.data.UsageSummary> =
        _usageDays.map { days ->
            var a = 0L; var c = 0L; var pt = 0L; var ct = 0; var est = 0
            for (d in days) {
                a += d.activeMs
                c += d.aiCalls
                pt += d.promptTokens
                // Per-day totals are summed over every stored day. Token and estimate counts are
                // narrowed to Int here.
                ct += d.completionTokens.toInt()
                est += d.estimatedCalls.toInt()
            }
            com.daltedex.novel.data.UsageSummary(a, c, pt, ct, est)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, com.daltedex.novel.data.UsageSummary())

    /** 上次阅读位置 */
    private val _lastLocation = MutableStateFlow<LastLocation?>(null)
    val lastLocation = _lastLocation.asStateFlow()

    /** 阅读偏好，启动时读出。 */
    private val _prefs = MutableStateFlow(prefsStore.read())
    val prefs = _prefs.asStateFlow()

    /** 界面外观偏好，启动时读出后立即应用。 */
    private val _appearance = MutableStateFlow(prefsStore.readAppearance())
    val appearance = _appearance.asStateFlow()

    /**
     * This must come after _appearance is initialized, because init blocks run in declaration
     * order.
     */
    init { applyAppearanceGate() }

    /** 本地数据是否已读入内存，界面可据此显示加载态。 */
    private val _loaded = MutableStateFlow(false)
    val loaded = _loaded.asStateFlow()
    /** 读库失败时的错误提示。 */
    private val _problem = MutableStateFlow<String?>(null)
    val problem = _problem.asStateFlow()
    private var loadFailed = false
    private val saveLock = Mutex()

    init {
        // Each part is read under its own runCatching, so one failing table does not stop the
        // rest. Only a failed bookshelf read sets loadFailed, which pauses autosave so an empty
        // shelf never overwrites stored books.
        viewModelScope.launch {
            // 读库并装配，各部分用 runCatching 各自兜住失败；书架读取失败时置 loadFailed，
            // 暂停自动保存，免得空状态覆盖已有数据。其余部分照常读取。
            val booksRes = runCatching {
                assemble(dao.books(), dao.volumes(), dao.chapters(), dao.docs())
            }.onSuccess { _books.value = it.map { b -> ensureOutline(b) } }
            booksRes.onFailure {
                loadFailed = true
                _problem.value = "读取本地数据失败：${it.message}（已暂停自动保存，免得覆盖手上的数据）"
                Log.e("LeziNovel", "读取本地数据失败", it)
            }
            runCatching { dao.looseSessions() }
                .onSuccess { _loose.value = it.mapNotNull { entity -> entity.toDomain() } }
                .onFailure { Log.e("LeziNovel", "读取散会话失败", it) }
            runCatching { assembleLib(dao.lib()) }
                .onSuccess { _lib.value = it; runCatching { warmLibCache() } }
                .onFailure { _problem.value = "读取资料库失败：${it.message}"; Log.e("LeziNovel", "读取资料库失败", it) }
            runCatching { dao.usage() }
                .onSuccess {
                    _usageDays.value = it.map { d ->
                        com.daltedex.novel.data.UsageDay(
                            d.day, d.activeMs, d.aiCalls, d.promptTokens, d.completionTokens, d.estimatedCalls,
                        )
                    }
                }
                .onFailure { Log.w("LeziNovel", "读取使用账本失败", it) }
            // Set even when some reads failed, so the UI always leaves its loading state. Failures
            // show up through problem instead.
            _loaded.value = true
            // 每日一次本地自动快照：有数据但今天没快照就补一份（失败不影响主流程）
            if (_books.value.isNotEmpty() && !snapshots.hasToday()) {
                runCatching { snapshots.create(backupJson(), com.daltedex.novel.data.SnapshotStore.Source.AUTO_DAILY) }
                    .onFailure { Log.w("LeziNovel", "每日快照失败", it) }
            }
        }
    }

    /** AI 工作状态：null 表示空闲。 */
    private val _aiBusy = MutableStateFlow<String?>(null)
    val aiBusy = _aiBusy.asStateFlow()

    /** 用户自建的 [Agent] 列表，不含内置 agent。
     *  聊天里可选的 = [builtinAgents] + 这里的列表（见 [agents]）。 */
    private val _customAgents = MutableStateFlow(prefsStore.readCustomAgents())
    val agents = _customAgents.map { custom -> builtinAgents + custom }
        .stateIn(viewModelScope, SharingStarted.Eagerly, builtinAgents + _customAgents.value)

    /** 工作组列表，启动时从 [PrefsStore] 读出。 */
    private val _groups = MutableStateFlow<List<com.daltedex.novel.data.WorkGroup>>(prefsStore.readWorkGroups())
    val groups = _groups.asStateFlow()

    /** 内置 agent 的 [com.daltedex.novel.data.ai.agent.AgentDefinition]，按 agentId 索引。 */
    private val builtinDefinitions: Map<String, com.daltedex.novel.data.ai.agent.AgentDefinition> = listOf(
        com.daltedex.novel.data.ai.agent.AssistantAgentDefinition(
            "helper",
            { buildHelperSystemPrompt() },
            com.daltedex.novel.data.ai.agent.ToolPool.names,
        ),
        com.daltedex.novel.data.ai.agent.AssistantAgentDefinition(
            "mascot",
            { buildCompanionSystemPrompt() },
        ),
        com.daltedex.novel.data.ai.agent.ChatAgentDefinition(prefsStore::readChatPrompt),
        com.daltedex.novel.data.ai.agent.CriticAgentDefinition(
            { buildCriticSystemPrompt() },
        ),
        com.daltedex.novel.data.ai.agent.ChapterWriterAgentDefinition(
            { buildChapterWriterSystemPrompt() },
        ),
    ).associateBy { it.agentId }

    /** 当前选中的 agent。未存过选择时，优先选可用的 helper，其次第一个可用的，都没有就取列表第一个。 */
    private val _agentId = MutableStateFlow(prefsStore.readAgentId().ifBlank {
        // The initializer calls definitionOf, so builtinDefinitions must stay declared above it.
        // first() throws on an empty list, so the agent list must never be empty.
        getAgentList().firstOrNull { it.id == "helper" && definitionOf(it.id)?.ready() == true }?.id
            ?: getAgentList().firstOrNull { definitionOf(it.id)?.ready() == true }?.id
            ?: getAgentList().first().id
    })
    /** 当前选中的 agent 在 [agents] 里的下标。 */
    private val agentIndex: StateFlow<Int> = _agentId.map { id -> indexOfAgentNow(id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, indexOfAgentNow(_agentId.value).coerceAtLeast(0))
    val agentId = _agentId.asStateFlow()

    /** 公告：启动时只读本地缓存。 */
    private val _notice = MutableStateFlow(readCachedNotice())
    val notice = _notice.asStateFlow()

    /* ── AI 渠道 ───────────────────────────────────────────────────────── */

    private val _channels = MutableStateFlow(prefsStore.readChannels())
    val channels = _channels.asStateFlow()

    /** 默认文本渠道对应的出站线路。 */
    private val _aiRelay = MutableStateFlow(relayOf(defaultChannel(AiChannelKind.TEXT)))
    val aiRelay = _aiRelay.asStateFlow()
    val aiReady = _aiRelay.map { it.ready }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * This runs after _channels and _aiRelay are set. Every built-in channel with no model gets
     * its own background model pick.
     */
    init {
        // 修补内置默认渠道的旧存档
        repairDefaults()
        // 已有内置渠道但没模型 → 后台拉一遍取首个可用
        _channels.value.filter { it.builtin && it.model.isBlank() }.forEach { autoPickModel(it) }
    }

    /** 是否有可用的向量（embedding）渠道。 */
    val embeddingReady = _channels.map { chans ->
        chans.any { it.kind == AiChannelKind.EMBEDDING && it.ready }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 应用更新状态。 */
    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val update = _update.asStateFlow()
}
