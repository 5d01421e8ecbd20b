/*
 * Holds the app's in-memory state as StateFlows (account, books, library, loose sessions, usage
 * days, preferences, agents, channels, update status) and routes every edit through them. Book,
 * library and session edits replace a list value, and scheduleSave then debounces one flush that
 * writes all rows through the DAO under saveLock. If the startup read of the books fails,
 * loadFailed is set and both flush and usage saves then refuse to write over stored data. Chat
 * replies go planAi, then runAi, which streams chunks into the trailing reply through commitStep
 * on the main thread. Backups, snapshots and imports all use the same Backup shape.
 */
package com.daltedex.novel.ui

import android.app.Application
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AccentPick
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.AgentCard
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.AiStep
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Backup
import com.daltedex.novel.data.BackupSettings
import com.daltedex.novel.data.BodyFont
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.BuiltinAgents
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.CloudApi
import com.daltedex.novel.data.Compact
import com.daltedex.novel.data.DefaultCustomPrompt
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.EditorMargin
import com.daltedex.novel.data.EditorPaper
import com.daltedex.novel.data.EditorStyle
import com.daltedex.novel.data.GLASS_OWNER
import com.daltedex.novel.data.ExportFormat
import com.daltedex.novel.data.ExportScope
import com.daltedex.novel.data.ImageStore
import com.daltedex.novel.data.InkPick
import com.daltedex.novel.data.LayoutMode
import com.daltedex.novel.data.LibChapter
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.LibMeta
import com.daltedex.novel.data.LibStore
import com.daltedex.novel.data.LineSpacing
import com.daltedex.novel.data.Message
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.NoticeClient
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.PurgeResult
import com.daltedex.novel.data.ReaderScale
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.RefreshGate
import com.daltedex.novel.data.RemoteVersion
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.SurfacePick
import com.daltedex.novel.data.TextKey
import com.daltedex.novel.data.ThemeMode
import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.TrashSweep
import com.daltedex.novel.data.UpdateClient
import com.daltedex.novel.data.Updater
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import com.daltedex.novel.data.Volume
import com.daltedex.novel.data.WorkGroup
import com.daltedex.novel.data.agentById
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.Compactor
import com.daltedex.novel.data.ai.ModelPreference
import com.daltedex.novel.data.ai.StepEvent
import com.daltedex.novel.data.ai.ToolLoop
import com.daltedex.novel.data.ai.agent.AgentContext
import com.daltedex.novel.data.ai.agent.AgentDefinition
import com.daltedex.novel.data.ai.agent.AgentTool
import com.daltedex.novel.data.ai.agent.AppEditor
import com.daltedex.novel.data.ai.agent.BookEditor
import com.daltedex.novel.data.ai.agent.CustomAgentDefinition
import com.daltedex.novel.data.ai.agent.ToolPool
import com.daltedex.novel.data.ai.rag.LibRag
import com.daltedex.novel.data.autoWriterChapter
import com.daltedex.novel.data.dayKey
import com.daltedex.novel.data.db.NovelDao
import com.daltedex.novel.data.db.NovelDatabase
import com.daltedex.novel.data.db.UsageDayEntity
import com.daltedex.novel.data.db.assemble
import com.daltedex.novel.data.db.assembleLib
import com.daltedex.novel.data.db.flatten
import com.daltedex.novel.data.db.toDomain
import com.daltedex.novel.data.db.toLooseEntity
import com.daltedex.novel.data.ensureOutline
import com.daltedex.novel.data.indexOfAgent
import com.daltedex.novel.data.itemMarkdown
import com.daltedex.novel.data.itemPlainText
import com.daltedex.novel.data.legacyAgentId
import com.daltedex.novel.data.markdown
import com.daltedex.novel.data.noteEdit
import com.daltedex.novel.data.plainText
import com.daltedex.novel.data.today
import com.daltedex.novel.data.upgraded
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Screens call the public mutators on the main thread; coroutines running on IO switch back
 * through onMain or withContext(Dispatchers.Main) before they edit sessions or books, so each
 * read-modify-write of a list value sees the latest copy.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Holds only the debounce interval that scheduleSave waits before flushing.
     */
    private companion object {
        /** 保存防抖间隔（毫秒）。 */
        const val SAVE_DEBOUNCE_MS = 400L
    }

    /**
     * Room DAO used by the startup read, by flush's full replace and by the per-day usage writes.
     */
    private val dao = NovelDatabase.get(app).novel()
    /**
     * Unlike the book data, settings written here are stored at once by each setter and never wait
     * for the debounced save.
     */
    internal val prefsStore = PrefsStore(app)
    /**
     * Backs the daily automatic snapshot, the manual snapshots and the rollback points taken
     * before restore and import.
     */
    private val snapshots = SnapshotStore(app)

    /* ── 账号与会员 ───────────────────────────────────────────────── */

    private val _account = MutableStateFlow(prefsStore.readAccount())
    val account = _account.asStateFlow()
    /**
     * Signed in means a non-blank refresh token, not a valid access token; the initial value
     * repeats the same test so the flow is right before its first emission.
     */
    val signedIn: StateFlow<Boolean> = _account.map { it?.refresh?.isNotBlank() == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, _account.value?.refresh?.isNotBlank() == true)

    /** 会员身份：启动时从本地读出，已登录时在后台刷新。 */
    private val _profile = MutableStateFlow(
        CloudProfile(prefsStore.readMemberNo(), prefsStore.readMemberKind(), prefsStore.readMemberTier())
    )
    /**
     * Starts from the member fields cached in preferences and is overwritten by onSignedIn,
     * refreshProfile and signOut.
     */
    val cloudProfile = _profile.asStateFlow()

    /** 最近一次网关操作的失败原因 */
    private val _gwError = MutableStateFlow<String?>(null)
    /**
     * Set by token renewal and profile fetches and cleared on their success, so it only ever shows
     * the latest cloud failure.
     */
    val gwError = _gwError.asStateFlow()

    /** access 令牌刷新的闸门 */
    private val refreshGate = RefreshGate()

    /**
     * Runs at construction, independent of the database load below: renews access first so
     * refreshProfile goes out with a current token.
     */
    init {
        // 先换新 access 令牌，已登录再刷新会员身份
        viewModelScope.launch {
            ensureFreshAccess()
            // Checked after the renewal because a 401 inside ensureFreshAccess signs out and
            // clears _account.
            if (_account.value != null) refreshProfile()
        }
    }

    /**
     * Internal so the login and register request helpers can reset busy and the email field.
     */
    internal val _login = MutableStateFlow(LoginState())
    val login = _login.asStateFlow()

    /** 登录弹窗是否打开 */
    private val _loginOpen = MutableStateFlow(false)
    val loginOpen = _loginOpen.asStateFlow()

    // ── 新用户引导 ────────────────────────────────────────────────────────────
    // 引导是否已完成，存于 [PrefsStore]。
    private val _onboarded = MutableStateFlow(prefsStore.readOnboarded())
    val onboarded = _onboarded.asStateFlow()

    /**
     * Shared by backups, snapshots, exports and import preview: unknown keys from other backup
     * shapes are skipped and defaults are written so every field is present in an export.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /** 不属于任何书的「散会话」，启动时从数据库读出。 */
    private val _loose = MutableStateFlow<List<Session>>(emptyList())
    val looseSessions: StateFlow<List<Session>> = _loose

    /**
     * A book with blank id and name, passed to the AI paths when a session belongs to no book; its
     * blank id makes planAi give the agent no book editor.
     */
    private val NO_WORKSPACE: com.daltedex.novel.data.Book = com.daltedex.novel.data.Book("", "")

    /** 书架：书文件夹，含分卷、章节、资料。启动时从 Room 读出,装配成域层模型。 */
    private val _books = MutableStateFlow<List<com.daltedex.novel.data.Book>>(emptyList())
    /**
     * The visible shelf: the raw _books list minus soft-deleted books. Mutators read _books
     * directly so trashed books stay reachable for restore, purge and export.
     */
    val books = _books.map { list -> list.filterNot { it.deletedAt != 0L } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 回收站：合并已删除的书、章、设定、会话与散会话，最近删除的在前。 */
    val trash: StateFlow<List<com.daltedex.novel.data.TrashItem>> =
        kotlinx.coroutines.flow.combine(_books, _loose) { books, loose ->
            sortedTrashItems(books, loose)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** 资料库条目 */
    private val _lib = MutableStateFlow<List<com.daltedex.novel.data.LibItem>>(emptyList())
    /**
     * Library items, newest first, because each add prepends to this list.
     */
    val lib = _lib.asStateFlow()

    /** 资料正文的内存缓存，`docId → body`。 */
    internal val libBodyCache = java.util.concurrent.ConcurrentHashMap<String, String>()

    /** 每日用量，供「使用账本」用。 */
    private val _usageDays = MutableStateFlow<List<com.daltedex.novel.data.UsageDay>>(emptyList())
    /**
     * One entry per day key; foldDay keeps the list free of duplicate days.
     */
    val usageDays = _usageDays.asStateFlow()
    /**
     * Recomputed by summarizeUsage on every change to the day list.
     */
    val usageSummary: StateFlow<com.daltedex.novel.data.UsageSummary> =
        _usageDays.map { days ->
            com.daltedex.novel.data.summarizeUsage(days)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, com.daltedex.novel.data.UsageSummary())

    /** 上次阅读位置 */
    private val _lastLocation = MutableStateFlow<LastLocation?>(null)
    /**
     * Changed only through rememberLocation; libPushToBody, insertFromCard and withDefaultContext
     * use it only when its bookId matches the book at hand.
     */
    val lastLocation = _lastLocation.asStateFlow()

    /** 阅读偏好，启动时读出。 */
    private val _prefs = MutableStateFlow(prefsStore.read())
    /**
     * Reading preferences; setPrefs and restoreSettings replace the whole value and write it to
     * preferences at once.
     */
    val prefs = _prefs.asStateFlow()

    /** 界面外观偏好，启动时读出后立即应用。 */
    private val _appearance = MutableStateFlow(prefsStore.readAppearance())
    /**
     * Read before any profile refresh, so the glass gate below judges it against the cached member
     * kind.
     */
    val appearance = _appearance.asStateFlow()

    /**
     * Runs after _appearance and _profile are initialised, as Kotlin runs initializers in
     * declaration order, so a stored glass surface is downgraded before anything observes it.
     */
    init { applyAppearanceGate() }

    /** 本地数据是否已读入内存，界面可据此显示加载态。 */
    private val _loaded = MutableStateFlow(false)
    /**
     * Turns true once the startup read has finished, even when parts of it failed; _problem tells
     * those cases apart.
     */
    val loaded = _loaded.asStateFlow()
    /** 读库失败时的错误提示。 */
    private val _problem = MutableStateFlow<String?>(null)
    /**
     * Carries read and save failures for the screens; a successful flush clears it.
     */
    val problem = _problem.asStateFlow()
    /**
     * Set once when the books cannot be read and never cleared here; while true, flush writes
     * nothing and scheduleUsageSave does nothing, so the empty in-memory state never replaces
     * stored data.
     */
    private var loadFailed = false
    /**
     * Serialises flushes so a flushNow and a debounced flush cannot interleave their replaceAll
     * calls.
     */
    private val saveLock = Mutex()

    /**
     * Loads every table on viewModelScope; each part has its own runCatching so one failing table
     * leaves the others loaded.
     */
    init {
        viewModelScope.launch {
            // 读库并装配，各部分用 runCatching 各自兜住失败；书架读取失败时置 loadFailed，
            // 暂停自动保存，免得空状态覆盖已有数据。其余部分照常读取。
            val booksRes = runCatching {
                // Builds domain books from the four row tables, then ensureOutline gives each book
                // its outline root before anyone sees it.
                assemble(dao.books(), dao.volumes(), dao.chapters(), dao.docs())
            }.onSuccess { _books.value = it.map { b -> b.ensureOutline() } }
            // Only a failed book read sets loadFailed; failures in the other tables are logged or
            // reported without stopping saves.
            booksRes.onFailure {
                loadFailed = true
                _problem.value = "读取本地数据失败：${it.message}（已暂停自动保存，免得覆盖手上的数据）"
                Log.e("LeziNovel", "读取本地数据失败", it)
            }
            runCatching { dao.looseSessions() }
                .onSuccess { _loose.value = it.mapNotNull { entity -> entity.toDomain() } }
                .onFailure { Log.e("LeziNovel", "读取散会话失败", it) }
            // The cache warm-up has its own runCatching so a cache error never counts as a failed
            // library read.
            runCatching { assembleLib(dao.lib()) }
                .onSuccess { _lib.value = it; runCatching { warmLibCache() } }
                .onFailure { _problem.value = "读取资料库失败：${it.message}"; Log.e("LeziNovel", "读取资料库失败", it) }
            // Usage rows are copied field by field into the domain type; a failure here is only
            // logged as a warning.
            runCatching { dao.usage() }
                .onSuccess {
                    _usageDays.value = it.map { d ->
                        com.daltedex.novel.data.UsageDay(
                            d.day, d.activeMs, d.aiCalls, d.promptTokens, d.completionTokens, d.estimatedCalls,
                        )
                    }
                }
                .onFailure { Log.w("LeziNovel", "读取使用账本失败", it) }
            // Set before the snapshot step, so the screens leave their loading state without
            // waiting for the snapshot write.
            _loaded.value = true
            // 每日一次本地自动快照：有数据但今天没快照就补一份（失败不影响主流程）
            if (_books.value.isNotEmpty() && !snapshots.hasToday()) {
                // The snapshot content is backupJson, which carries books, custom agents, usage,
                // loose sessions and library but no settings.
                runCatching { snapshots.create(backupJson(), com.daltedex.novel.data.SnapshotStore.Source.AUTO_DAILY) }
                    .onFailure { Log.w("LeziNovel", "每日快照失败", it) }
            }
        }
    }

    /** AI 工作状态：null 表示空闲。 */
    internal val _aiBusy = MutableStateFlow<String?>(null)
    /**
     * Holds the id of the session that is generating; the send, regenerate, edit-and-resend and
     * call-member paths refuse to start while it is non-null.
     */
    val aiBusy = _aiBusy.asStateFlow()

    /** 用户自建的 [Agent] 列表，不含内置 agent。
     *  聊天里可选的 = [BuiltinAgents] + 这里的列表（见 [agents]）。 */
    private val _customAgents = MutableStateFlow(prefsStore.readCustomAgents())
    /**
     * Built-ins always come first, so custom agents start at index BuiltinAgents.size in this
     * list.
     */
    val agents = _customAgents.map { custom -> BuiltinAgents + custom }
        .stateIn(viewModelScope, SharingStarted.Eagerly, BuiltinAgents + _customAgents.value)

    /** 工作组列表，启动时从 [PrefsStore] 读出。 */
    private val _groups = MutableStateFlow<List<com.daltedex.novel.data.WorkGroup>>(prefsStore.readWorkGroups())
    /**
     * Saved to preferences by saveGroup and removeGroup right after each change.
     */
    val groups = _groups.asStateFlow()

    /** 内置 agent 的 [com.daltedex.novel.data.ai.agent.AgentDefinition]，按 agentId 索引。 */
    private val builtinDefinitions: Map<String, com.daltedex.novel.data.ai.agent.AgentDefinition> = listOf(
        com.daltedex.novel.data.ai.agent.AssistantAgentDefinition(
            "helper",
            { prefsStore.readAgentPrompt("helper") },
            com.daltedex.novel.data.ai.agent.ToolPool.names,
        ),
        com.daltedex.novel.data.ai.agent.AssistantAgentDefinition(
            "mascot",
            { prefsStore.readAgentPrompt("mascot") },
        ),
        com.daltedex.novel.data.ai.agent.ChatAgentDefinition(prefsStore::readChatPrompt),
        com.daltedex.novel.data.ai.agent.CriticAgentDefinition(
            { prefsStore.readAgentPrompt("critic") },
        ),
        com.daltedex.novel.data.ai.agent.ChapterWriterAgentDefinition(
            { prefsStore.readAgentPrompt("writer") },
        ),
    ).associateBy { it.agentId }

    /** 当前选中的 agent。未存过选择时，优先选可用的 helper，其次第一个可用的，都没有就取列表第一个。 */
    private val _agentId = MutableStateFlow(prefsStore.readAgentId().ifBlank {
        // agentList is a getter over BuiltinAgents and _customAgents and definitionOf reads
        // builtinDefinitions; both are set above this initializer, which runs during construction.
        agentList.firstOrNull { it.id == "helper" && definitionOf(it.id)?.ready() == true }?.id
            ?: agentList.firstOrNull { definitionOf(it.id)?.ready() == true }?.id
            ?: agentList.first().id
    })
    /** 当前成员在 [agents] 列表中的下标。 */
    val agentIndex: StateFlow<Int> = combine(_agentId, _customAgents) { id, custom ->
        (BuiltinAgents + custom).indexOfAgent(id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, agentList.indexOfAgent(_agentId.value))
    /**
     * Changed only through setAgentId, which ignores ids that no agent has.
     */
    val agentId = _agentId.asStateFlow()

    /** 公告：启动时只读本地缓存。 */
    internal val _notice = MutableStateFlow(readCachedNotice())
    /**
     * readCachedNotice yields null for a missing, unusable or already dismissed notice, so startup
     * shows only what was cached and makes no network call.
     */
    val notice = _notice.asStateFlow()

    /* ── AI 渠道 ───────────────────────────────────────────────────────── */

    internal val _channels = MutableStateFlow(prefsStore.readChannels())
    /**
     * The full channel list, built-in and third-party alike; the default per kind lives separately
     * in preferences.
     */
    val channels = _channels.asStateFlow()

    /** 默认文本渠道对应的出站线路。 */
    internal val _aiRelay = MutableStateFlow(relayOf(defaultChannel(AiChannelKind.TEXT)))
    /**
     * Rebuilt by syncActiveChannel whenever channels, defaults or the account token change.
     */
    val aiRelay = _aiRelay.asStateFlow()
    /** 文字转站已配好且选了模型。 */
    val aiReady: StateFlow<Boolean> = _aiRelay
        .map { it.configured && it.model.isNotBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Runs after _channels and _aiRelay exist because repairDefaults rewrites defaults and the
     * relay; autoPickModel returns quietly when nobody is signed in.
     */
    init {
        // 修补内置默认渠道的旧存档
        repairDefaults()
        // 已有内置渠道但没模型 → 后台拉一遍取首个可用
        _channels.value.filter { it.builtin && it.model.isBlank() }.forEach { autoPickModel(it) }
    }

    /** 是否有可用的向量（embedding）渠道。 */
    val embeddingReady = _channels.map { chans ->
        chans.any { it.kindOf == AiChannelKind.EMBEDDING && it.configured }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 应用更新状态。 */
    internal val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)
    /**
     * Idle, Checking, Available, UpToDate, Downloading, Ready or Failed, as set by checkUpdate,
     * downloadUpdate and resetUpdate.
     */
    val update = _update.asStateFlow()

    // ── 登录 ──

    fun openLogin() {
        _loginOpen.value = true
    }

    fun login(email: String, password: String, onDone: (String?) -> Unit) {
        val e = email.trim().lowercase()
        if (!e.contains("@") || e.length < 5) { onDone("邮箱格式不对"); return }
        if (password.length < 8) { onDone("密码至少 8 位"); return }
        // A call while a request is in flight returns without invoking onDone, so the caller gets
        // no reply for it.
        if (_login.value.busy) return
        _login.value = LoginState(email = e, busy = true)
        viewModelScope.launch { loginRequest(e, password, onDone) }
    }

    /**
     * Same checks and busy guard as login; only the launched request differs.
     */
    fun register(email: String, password: String, onDone: (String?) -> Unit) {
        val e = email.trim().lowercase()
        if (!e.contains("@") || e.length < 5) { onDone("邮箱格式不对"); return }
        if (password.length < 8) { onDone("密码至少 8 位"); return }
        if (_login.value.busy) return
        _login.value = LoginState(email = e, busy = true)
        viewModelScope.launch { registerRequest(e, password, onDone) }
    }

    /**
     * saveAccount runs first so syncActiveChannel's relayOf already sees the new access token when
     * it builds a built-in relay.
     */
    internal fun onSignedIn(s: CloudApi.Session) {
        saveAccount(s)
        _login.value = LoginState()
        _loginOpen.value = false
        prefsStore.writeMember(s.memberNo, s.memberKind, s.memberTier)
        _profile.value = CloudProfile(memberNo = s.memberNo, memberKind = s.memberKind, memberTier = s.memberTier)
        // 登录后同步当前通道，必要时补建乐字云通道
        syncActiveChannel()
        // Uses the access token from the fresh session rather than reading _account again.
        ensureCloudChannel(s.access)
        // Fetches usage and may refine the member fields just written from the sign-in response.
        viewModelScope.launch { refreshProfile() }
    }

    /**
     * 内置的乐字云通道不存在或还没选模型时，在 IO 线程里把它建起来；
     * 没有内置通道但用户已配好文本通道时不动。
     */
    private fun ensureCloudChannel(access: String) {
        // Without a token there is nothing to authenticate the cloud channel request with.
        if (access.isBlank()) return
        // Only the first built-in channel counts; once it has a model nothing more is done.
        val cloud = _channels.value.firstOrNull { it.builtin }
        if (cloud != null && cloud.model.isNotBlank()) return
        // 用户自己填过文本通道——不动他的
        if (cloud == null && _channels.value.any { it.kindOf == AiChannelKind.TEXT && it.configured }) return
        // The request runs on IO with the token captured now, not the one current when it
        // finishes.
        viewModelScope.launch(Dispatchers.IO) { ensureCloudChannelRequest(access) }
    }

    /**
     * Drops the typed email and any busy flag along with the dialog.
     */
    fun cancelLogin() {
        _loginOpen.value = false
        _login.value = LoginState()
    }

    /**
     * The remote sign-out is launched with the session captured before it is cleared, so local
     * state is wiped at once without waiting for the network.
     */
    fun signOut() {
        _account.value?.let { s ->
            viewModelScope.launch { SignOutTask(s).execute() }
        }
        prefsStore.writeMember(null, null, null)
        _profile.value = CloudProfile()
        saveAccount(null)
        _login.value = LoginState()
        _gwError.value = null
    }

    /**
     * Writes preferences before the flow so observers never see an account that is not stored.
     */
    private fun saveAccount(s: CloudApi.Session?) {
        prefsStore.writeAccount(s)
        _account.value = s
    }

    // ── 会话续命 ──

    /**
     * access 还能用、或者没有 refresh 时直接返回当前会话；
     * 否则经 [refreshGate] 续期，续期失败返回 null。
     */
    private suspend fun ensureFreshAccess(): CloudApi.Session? {
        // No stored account means there is nothing to renew.
        val s = _account.value ?: return null
        // When usable() holds, or there is no refresh token to renew with, the stored session is
        // returned unchanged.
        if (s.usable() || s.refresh.isBlank()) return s
        // The renewal runs through refreshGate in viewModelScope, and this call suspends until its
        // result arrives.
        return refreshGate.refresh(viewModelScope) { refreshAccess(s) }.await().let {
            when (it) {
                is CloudApi.Result.Ok -> {
                    // Storing the renewed session and then syncing the channel puts the new token
                    // into any built-in relay.
                    saveAccount(it.value)
                    syncActiveChannel()
                    _gwError.value = null
                    it.value
                }
                is CloudApi.Result.Fail -> {
                    // 401 说明登录已失效，清掉账号（连同会员身份）
                    if (it.status == 401) {
                        // signOut resets _gwError, so the expired-login message is set after it to
                        // stay visible.
                        signOut()
                        _gwError.value = "登录已失效，重新登录一下"
                    } else {
                        // Other failures keep the account; the caller gets null and the message
                        // explains why.
                        _gwError.value = it.message
                    }
                    null
                }
            }
        }
    }

    /**
     * Same sequence as the startup init, but also runs when no account is present; refreshProfile
     * then returns at once.
     */
    fun reconnectCloud() {
        viewModelScope.launch {
            ensureFreshAccess()
            refreshProfile()
        }
    }

    /**
     * Stored before the flow changes so a crash in between does not show the guide again.
     */
    fun finishOnboarding() {
        prefsStore.writeOnboarded(true)
        _onboarded.value = true
    }

    /** 拉身份 + 用量。 */
    suspend fun refreshProfile() {
        // Returns quietly when there is no account or renewal fails; the renewal has already set
        // the error text.
        val s = ensureFreshAccess() ?: return
        // Uses the token of the session just returned rather than reading _account again.
        when (val r = CloudApi.me(s.access)) {
            is CloudApi.Result.Ok -> {
                val p = r.value
                // Blank member fields from the server keep the previous values, while token counts
                // and the daily limit are always taken from the response.
                _profile.value = CloudProfile(
                    memberNo = p.memberNo.ifBlank { _profile.value.memberNo },
                    memberKind = p.memberKind.ifBlank { _profile.value.memberKind },
                    memberTier = p.memberTier.ifBlank { _profile.value.memberTier },
                    todayTokens = p.todayTokens,
                    dailyLimit = p.dailyLimit,
                )
                // Preferences are written only when the server sent a member number, so a partial
                // response cannot blank the cached identity.
                if (p.memberNo.isNotBlank()) {
                    prefsStore.writeMember(p.memberNo, p.memberKind, p.memberTier)
                }
                _gwError.value = null
                // 会员档位更新后重新套用外观限制
                applyAppearanceGate()
            }
            is CloudApi.Result.Fail -> _gwError.value = r.message
        }
    }

    /** 没接 AI 就停在这条消息门口，别让请求飞出去再炸。 */
    private fun requireAi(onNotify: (String) -> Unit): Boolean {
        // Reads the relay once so both checks judge the same value.
        val a = _aiRelay.value
        // configured covers address and key; the model is checked separately so the message can
        // name the missing step.
        if (!a.configured) {
            onNotify("还没接 AI —— 去「工作室 → 接入」填中转站地址和 Key")
            return false
        }
        // 地址和 Key 都有就差选个模型
        if (a.model.isBlank()) {
            onNotify("还差一步 —— 去「工作室 → 接入」选一个默认模型")
            return false
        }
        return true
    }

    /** Json 的统一配置。 */
    private fun JsonBuilder.jsonConfig() {
        prettyPrint = true
        encodeDefaults = true
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    /** 在 IO 线程里预热资料库里非图片条目的缓存。 */
    private suspend fun warmLibCache() {
        // Image items are skipped; only text-bearing items feed the body cache.
        val pending = _lib.value
            .filter { it.kindOf != LibKind.IMAGE }
        // The overload that takes the filtered list does the reading, on the IO dispatcher.
        withContext(Dispatchers.IO) {
            warmLibCache(pending)
        }
    }

    // ── 书库 ──

    /** 按 id 找书，找不到返回 null。 */
    fun bookOrNull(id: String): Book? = _books.value.firstOrNull { it.id == id }

    /**
     * Called when the screen has shown the problem; flush also clears it after a successful save.
     */
    fun clearProblem() {
        _problem.value = null
    }

    /**
     * Every book edit ends here: the book with the same id is replaced and a save is scheduled; an
     * unknown id changes nothing but still schedules one.
     */
    fun updateBook(book: Book) {
        _books.value = _books.value.map { if (it.id == book.id) book else it }
        scheduleSave()
    }

    /** 新建作品，返回新书 id */
    fun addBook(name: String): String {
        // The id is "n" plus the current milliseconds, so it also sorts by creation time.
        val id = "n" + System.currentTimeMillis()
        val n = name.ifBlank { "未命名作品" }
        val now = System.currentTimeMillis()
        // 新建作品自带一卷
        val book = Book(
            id = id, name = n, updated = "刚刚", updatedAt = now,
            volumes = listOf(Volume(id = id + "v1")),
        ).ensureOutline()
        // New books go to the end of the raw list, after any trashed ones.
        _books.value = _books.value + book
        scheduleSave()
        return id
    }

    /** 改书名 / 简介 / 是否完成 */
    fun editBookMeta(bookId: String, name: String, intro: String, done: Boolean) {
        // An unknown id does nothing and returns without a save.
        val b = bookOrNull(bookId) ?: return
        // A name that trims to empty keeps the old name, while the intro is always replaced by its
        // trimmed form.
        val cleanName = name.trim()
        updateBook(b.copy(
            name = cleanName.ifEmpty { b.name },
            done = done, intro = intro.trim(), updatedAt = System.currentTimeMillis(),
        ))
    }

    /** 删除作品——进回收站（可恢复）。
     *
     * @return 被移入回收站的书名；书不存在返回 null
     */
    fun deleteBook(id: String): String? {
        // Returns null for an unknown id; a book already in the trash is stamped again with the
        // new time.
        val b = bookOrNull(id) ?: return null
        val now = System.currentTimeMillis()
        // Only deletedAt changes, so restore just zeroes it and everything inside comes back.
        updateBook(b.copy(deletedAt = now)) // 内容不动，只打删除时间
        return b.name
    }

    // ── 回收站：恢复 / 彻删 ──────────────────────────────────

    /** 恢复一条回收站记录——deletedAt 置 0。资料连同已删的祖先一起恢复。 */
    fun restoreTrashItem(item: TrashItem): Boolean {
        // 主页会话：不属于任何作品
        if (item.bookId.isEmpty() && item.kind == TrashItem.Kind.Session) {
            // Sessions with an empty bookId live in _loose, not in any book.
            if (_loose.value.none { it.id == item.itemId }) return false
            val patched = _loose.value.map { if (it.id == item.itemId) it.copy(deletedAt = 0L) else it }
            _loose.value = patched
            scheduleSave()
            return true
        }
        // For every other kind the owning book must exist, trashed or not.
        val b = bookOrNull(item.bookId) ?: return false
        return when (item.kind) {
            TrashItem.Kind.Book -> {
                // Restoring a book that is not in the trash reports false.
                if (b.deletedAt == 0L) return false
                updateBook(b.copy(deletedAt = 0L))
                true
            }
            TrashItem.Kind.Chapter -> {
                // Set inside the map so a chapter id absent from every volume can be reported
                // without saving.
                var found = false
                val next = b.volumes.map { v ->
                    if (v.chaptersRaw.any { it.id == item.itemId }) {
                        found = true
                        v.copy(chaptersRaw = v.chaptersRaw.map { c -> if (c.id == item.itemId) c.copy(deletedAt = 0L) else c })
                    } else v
                }
                if (!found) return false
                updateBook(b.copy(volumes = next))
                true
            }
            TrashItem.Kind.Doc -> {
                // The doc must exist in the raw list, trashed or not.
                if (b.docsRaw.none { it.id == item.itemId }) return false
                // 沿父链向上收集已删的节点（最多 64 层），一并恢复
                val chain = mutableSetOf<String>()
                // Walks up from the doc: with doc D under trashed folder F under live folder R,
                // chain becomes {D, F}; R is passed but not added, and the walk ends at the root's
                // empty parentId.
                var cur: String? = item.itemId
                var depth = 0
                while (cur != null && cur.isNotEmpty()) {
                    // Caps the walk at 64 steps, which also ends it if parent ids ever form a
                    // loop.
                    if (depth++ >= 64) break
                    val p = b.docsRaw.firstOrNull { it.id == cur } ?: break
                    if (!p.alive) chain += p.id
                    cur = p.parentId
                }
                // An empty chain means the doc and all its ancestors are alive, so nothing is
                // restored.
                if (chain.isEmpty()) return false
                val next = b.docsRaw.map { if (it.id in chain) it.copy(deletedAt = 0L) else it }
                updateBook(b.copy(docsRaw = next))
                true
            }
            TrashItem.Kind.Session -> {
                // Book-hosted sessions are restored in place within sessionsRaw.
                if (b.sessionsRaw.none { it.id == item.itemId }) return false
                val next = b.sessionsRaw.map { if (it.id == item.itemId) it.copy(deletedAt = 0L) else it }
                updateBook(b.copy(sessionsRaw = next))
                true
            }
        }
    }

    /** 彻底删除回收站条目——物理删除，不可撤销。
     *
     * 返回彻删条数（资料连同其子孙一起计数）与连带解绑的库条目数。 */
    fun purgeTrashItem(item: TrashItem): PurgeResult {
        // Loose sessions are dropped from _loose outright; no library item can point at them, so
        // unlinked count is zero.
        if (item.bookId.isEmpty() && item.kind == TrashItem.Kind.Session) {
            if (_loose.value.none { it.id == item.itemId }) return PurgeResult(0, 0)
            _loose.value = _loose.value.filter { it.id != item.itemId }
            scheduleSave()
            return PurgeResult(1, 0)
        }
        val b = bookOrNull(item.bookId) ?: return PurgeResult(0, 0)
        return when (item.kind) {
            TrashItem.Kind.Book -> {
                // A purged book leaves _books entirely; library items that pointed at it are
                // unlinked rather than deleted.
                _books.value = _books.value.filterNot { it.id == item.bookId }
                val orphaned = orphanLib(setOf(item.bookId))
                scheduleSave()
                PurgeResult(1, orphaned)
            }
            TrashItem.Kind.Chapter -> {
                // An unknown chapter id returns zero counts and no save.
                if (b.volumes.none { v -> v.chaptersRaw.any { it.id == item.itemId } }) PurgeResult(0, 0)
                else {
                    updateBook(b.copy(
                        volumes = b.volumes.map { v -> v.copy(chaptersRaw = v.chaptersRaw.filter { it.id != item.itemId }) },
                    ))
                    PurgeResult(1, 0)
                }
            }
            TrashItem.Kind.Doc -> {
                if (b.docsRaw.none { it.id == item.itemId }) PurgeResult(0, 0)
                else {
                    // The purged count includes descendants: a trashed folder with two children
                    // purges three rows.
                    val dropIds = setOf(item.itemId) +
                        b.rawDescendants(item.itemId).map { it.id }
                    updateBook(b.copy(
                        docsRaw = b.docsRaw.filter { row -> row.id !in dropIds },
                    ))
                    PurgeResult(dropIds.size, 0)
                }
            }
            TrashItem.Kind.Session -> {
                // Removes the session row from its book; other books are untouched.
                if (b.sessionsRaw.none { it.id == item.itemId }) PurgeResult(0, 0)
                else {
                    updateBook(b.copy(
                        sessionsRaw = b.sessionsRaw.filter { it.id != item.itemId },
                    ))
                    PurgeResult(1, 0)
                }
            }
        }
    }

    /** 清空回收站：彻删已删的作品，并清掉其余作品里已删的章、资料（连同子孙）和会话。 */
    fun emptyTrash(): TrashSweep {
        // Collected first so the loop can drop those books whole and orphanLib can unlink their
        // library items afterwards.
        val deadBookIds = _books.value.filter { it.deletedAt != 0L }.mapTo(HashSet()) { it.id }
        val keepBooks = ArrayList<Book>(_books.value.size)
        var items = 0
        for (b in _books.value) {
            // Counts only the trashed chapters, docs and sessions themselves; descendants of
            // trashed docs are removed too but not counted.
            val dead = b.trashedChapters.size + b.trashedDocs.size + b.trashedSessions.size
            val nowBooks = deadBookIds.contains(b.id)
            // Books already in the trash are left out of keepBooks, which drops them completely.
            if (nowBooks) continue
            // Books with nothing trashed are kept as the same instance.
            if (dead == 0) { keepBooks.add(b); continue }
            val deadDocIds = mutableSetOf<String>()
            // Descendants of every trashed doc are gathered so their rows go with it.
            for (d in b.trashedDocs) {
                deadDocIds.add(d.id)
                for (x in b.rawDescendants(d.id)) deadDocIds.add(x.id)
            }
            items += dead
            // Chapters and sessions are kept only when alive; docs are filtered by the gathered id
            // set.
            keepBooks.add(b.copy(
                volumes     = b.volumes.map { v -> v.copy(chaptersRaw = v.chaptersRaw.filter { c -> c.alive }) },
                docsRaw     = b.docsRaw.filter { row -> row.id !in deadDocIds },
                sessionsRaw = b.sessionsRaw.filter { c -> c.alive },
            ))
        }
        // Trashed loose sessions add to the item count as well.
        val deadLoose = _loose.value.count { !it.alive }
        items += deadLoose
        // With nothing to sweep, the method returns before touching any state or scheduling a
        // save.
        if (deadBookIds.isEmpty() && items == 0) return TrashSweep(0, 0, 0)
        _books.value = keepBooks
        if (deadLoose > 0) _loose.value = _loose.value.filter { it.alive }
        // Runs after _books is replaced; it changes only library items that point at the dropped
        // book ids.
        val orphaned = orphanLib(deadBookIds)
        scheduleSave()
        return TrashSweep(deadBookIds.size, items, orphaned)
    }

    /** 把指向已彻删作品的库条目解绑（bookId 清空），返回解绑条数。 */
    private fun orphanLib(ids: Set<String>): Int {
        // Counts only items with a non-empty bookId found in ids, so already unlinked items never
        // count.
        val n = _lib.value.count { it.bookId.isNotEmpty() && it.bookId in ids }
        if (n > 0) _lib.value = _lib.value.map {
            if (it.bookId in ids) it.copy(bookId = "") else it
        }
        return n
    }

    // ── 汉字数字 → Int ──────────────────────────
    // 阿拉伯数字直接解析；汉字只认一到九十九。

    private fun cnNum(raw: String): Int? {
        // Blank input has no number.
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Arabic digits win: "12" gives 12 without looking at Chinese numerals.
        s.toIntOrNull()?.let { return it }
        val d = mapOf('一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4, '五' to 5,
            '六' to 6, '七' to 7, '八' to 8, '九' to 9)
        // A lone ten character gives 10; every other single character is looked up as a digit, so
        // an unknown one gives null.
        if (s == "十") return 10
        if (s.length == 1) return d[s[0]]
        // With a ten character: "十二" has it at the start, so tens is 1 and ones 2, giving 12; "三十"
        // ends with it, giving 30; "三十五" gives 35. Without one, as in a hundreds form, the result
        // is null.
        val idx = s.indexOf('十')
        if (idx >= 0) {
            val tens = if (idx == 0) 1 else (d[s[0]] ?: return null)
            val ones = if (idx == s.lastIndex) 0 else (d[s[idx + 1]] ?: return null)
            return tens * 10 + ones
        }
        return null
    }

    /**
     * Tries four matches in order: exact id, exact trimmed name, case-insensitive substring of the
     * name, then the chapter's running order number.
     */
    private fun resolveChapter(b: Book, target: String): Chapter? {
        val t = target.trim(); if (t.isEmpty()) return null
        // "第三章" loses its prefix and suffix, becomes 3, and matches the chapter whose chapterOrder
        // is 3 if no name matched first.
        val n = cnNum(t.removePrefix("第").removeSuffix("章"))
        return b.chapters.firstOrNull { it.id == t }
            ?: b.chapters.firstOrNull { it.name.isNotBlank() && it.name.trim() == t }
            ?: b.chapters.firstOrNull { it.name.isNotBlank() && it.name.contains(t, true) }
            ?: b.chapters.firstOrNull { n != null && b.chapterOrder(it.id) == n }
    }

    /**
     * Unlike chapters, an empty target means the last volume.
     */
    private fun resolveVolume(b: Book, target: String): Volume? {
        val t = target.trim(); if (t.isEmpty()) return b.volumes.lastOrNull()
        // "第二卷" becomes 2 and matches the second volume by list position, counting from 1.
        val n = cnNum(t.removePrefix("第").removeSuffix("卷"))
        return b.volumes.firstOrNull { it.id == t }
            ?: b.volumes.firstOrNull { it.title.isNotBlank() && it.title.trim() == t }
            ?: b.volumes.firstOrNull { it.title.isNotBlank() && it.title.contains(t, true) }
            ?: b.volumes.firstOrNull { n != null && b.volumes.indexOf(it) + 1 == n }
    }

    /**
     * The id match also finds trashed docs; the two title matches consider only live ones.
     */
    private fun resolveDoc(b: Book, target: String): DocNode? {
        val t = target.trim(); if (t.isEmpty()) return null
        return b.docsRaw.firstOrNull { it.id == t }
            ?: b.docsRaw.firstOrNull { it.alive && it.title.isNotBlank() && it.title.trim() == t }
            ?: b.docsRaw.firstOrNull { it.alive && it.title.isNotBlank() && it.title.contains(t, true) }
    }

    // ── structure mutations ─────────────────────────────────────────
    /** 新建章节；[afterChapterId] 非空时插入到该章之后（同卷内），否则追加到卷末。 */
    fun addChapter(bookId: String, volumeId: String = "",
                   afterChapterId: String? = null): String? {
        // Unknown book returns null and nothing is added.
        val b = bookOrNull(bookId) ?: return null
        // The new chapter holds one empty paragraph, so the editor has a line to type into.
        val ch = Chapter(
            id = "c${System.currentTimeMillis()}",
            name = "章节名待定",
            text = listOf(""),
        )
        // A blank volumeId picks the last volume; when the book has no volumes the id is empty and
        // matches nothing.
        val vid = volumeId.ifBlank { b.volumes.lastOrNull()?.id.orEmpty() }
        val newVols = if (b.volumes.any { it.id == vid }) {
            b.volumes.map { v ->
                if (v.id != vid) v else {
                    val list = v.chaptersRaw.toMutableList()
                    // An afterChapterId not found in that volume gives -1, so the chapter is
                    // appended at the end.
                    val after = afterChapterId?.let { aid ->
                        list.indexOfFirst { it.id == aid }
                    } ?: -1
                    if (after >= 0) list.add(after + 1, ch) else list.add(ch)
                    v.copy(chaptersRaw = list)
                }
            }
        } else {
            // Only reached when vid names no volume; the chapter gets a fresh volume appended to
            // the book.
            b.volumes + Volume(id = "v${System.currentTimeMillis()}", chaptersRaw = listOf(ch))
        }
        // Marks the new chapter as the book's last chapter.
        updateBook(b.copy(volumes = newVols, lastChapterId = ch.id,
            updatedAt = System.currentTimeMillis()))
        return ch.id
    }

    /** Add an empty volume to a *Book*. Returns its id or `null` if `bookId` is unknown. */
    fun addVolume(bookId: String, title: String = ""): String? {
        // The title is trimmed and may be empty.
        val b = bookOrNull(bookId) ?: return null
        val vol = Volume(id = "v${System.currentTimeMillis()}", title = title.trim())
        updateBook(b.copy(volumes = b.volumes + vol, updatedAt = System.currentTimeMillis()))
        return vol.id
    }

    /**
     * The title is trimmed; an unknown volume id leaves the volumes as they were but still bumps
     * updatedAt.
     */
    fun renameVolume(bookId: String, volumeId: String, title: String) {
        val b = bookOrNull(bookId) ?: return
        updateBook(b.copy(volumes = b.volumes.map {
            if (it.id == volumeId) it.copy(title = title.trim()) else it
        }, updatedAt = System.currentTimeMillis()))
    }

    /**
     * Refuses to remove a volume that still lists chapters through v.chapters, and refuses to
     * remove the book's only volume.
     */
    fun removeVolume(bookId: String, volumeId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        val v = b.volumes.firstOrNull { it.id == volumeId } ?: return false
        if (v.chapters.isNotEmpty() || b.volumes.size <= 1) return false
        updateBook(b.copy(volumes = b.volumes.filterNot { it.id == volumeId },
            updatedAt = System.currentTimeMillis()))
        return true
    }

    /**
     * Every volume is rebuilt, but only the chapter with a matching id changes; the name is
     * trimmed and may end up empty.
     */
    fun renameChapter(bookId: String, chapterId: String, name: String) {
        val b = bookOrNull(bookId) ?: return
        val vols = b.volumes.map { v ->
            val chs = v.chaptersRaw.map { c ->
                if (c.id == chapterId) c.copy(name = name.trim()) else c
            }
            v.copy(chaptersRaw = chs)
        }
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
    }

    /**
     * Soft delete: the row stays in chaptersRaw with deletedAt set, so restoreTrashItem can bring
     * it back.
     */
    fun removeChapter(bookId: String, chapterId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        var found = false
        val vols = b.volumes.map { v ->
            if (v.chaptersRaw.any { it.id == chapterId }) {
                found = true
                val chs = v.chaptersRaw.map { c ->
                    if (c.id == chapterId) c.copy(deletedAt = System.currentTimeMillis()) else c
                }
                v.copy(chaptersRaw = chs)
            } else v
        }
        if (!found) return false
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
        return true
    }

    /**
     * Moves among live chapters of the same volume only: with raw list [A, x(trashed), B], moving
     * B up gives visible [A, B], anchor A, and the result [B, A, x], so the trashed row keeps its
     * place.
     */
    fun moveChapter(bookId: String, chapterId: String, up: Boolean): Boolean {
        val b = bookOrNull(bookId) ?: return false
        var moved = false
        val vols = b.volumes.map { v ->
            val visible = v.chaptersRaw.filter { it.alive }
            val idx = visible.indexOfFirst { it.id == chapterId }
            // The chapter is not in this volume, which is returned unchanged.
            if (idx < 0) return@map v
            val target = if (up) idx - 1 else idx + 1
            // At the first or last live position nothing moves; chapters never cross volumes here.
            if (target < 0 || target >= visible.size) return@map v
            val list = v.chaptersRaw.toMutableList()
            val ch = list.first { it.id == chapterId }
            list.remove(ch)
            val anchorId = visible[target].id
            val anchor = list.indexOfFirst { it.id == anchorId }
            if (anchor < 0) return@map v
            val ins = if (up) anchor else anchor + 1
            list.add(ins, ch)
            moved = true
            v.copy(chaptersRaw = list)
        }
        if (!moved) return false
        updateBook(b.copy(volumes = vols, updatedAt = System.currentTimeMillis()))
        return true
    }

    /**
     * Requires two or more volumes, a different target volume, and a target id that exists.
     */
    fun moveChapterToVolume(bookId: String, chapterId: String, toVolumeId: String): Boolean {
        val b = bookOrNull(bookId) ?: return false
        if (b.volumes.size < 2) return false
        val fromV = b.volumeOf(chapterId)
        // fromV is null for an unknown chapter, which then fails only after the scan below finds
        // nothing.
        if (fromV?.id == toVolumeId) return false
        if (b.volumes.none { it.id == toVolumeId }) return false
        var ch: Chapter? = null
        val vols = b.volumes.map { v ->
            val hit = v.chaptersRaw.firstOrNull { it.id == chapterId }
            if (hit != null) {
                ch = hit
                v.copy(chaptersRaw = v.chaptersRaw.filterNot { it.id == chapterId })
            } else v
        }
        val moving = ch ?: return false
        val vols2 = vols.map { v ->
            if (v.id != toVolumeId) v
            else {
                val list = v.chaptersRaw.toMutableList()
                // Inserts right after the last live chapter: [A, B, x(trashed)] gets the chapter
                // at index 2, giving [A, B, M, x]; a volume with no live chapter takes it at index
                // 0.
                val at = list.indexOfLast { it.alive }.let { if (it < 0) 0 else it + 1 }
                list.add(at, moving)
                v.copy(chaptersRaw = list)
            }
        }
        // The moved chapter also becomes the book's last chapter.
        updateBook(b.copy(volumes = vols2, updatedAt = System.currentTimeMillis(), lastChapterId = chapterId))
        return true
    }

    /**
     * Swaps the volume with its neighbour; moving the first volume up or the last one down returns
     * false.
     */
    fun moveVolume(bookId: String, volumeId: String, up: Boolean): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val idx = book.volumes.indexOfFirst { it.id == volumeId }
        if (idx < 0) return false
        val target = if (up) idx - 1 else idx + 1
        if (target !in book.volumes.indices) return false
        // removeAt then add at the neighbour's index swaps the two volumes.
        val newVolumes = book.volumes.toMutableList().apply { add(target, removeAt(idx)) }
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = newVolumes))
        return true
    }

    /**
     * Suffix counter so docs created in the same millisecond still get distinct ids.
     */
    private var docSeq = 0

    /**
     * parentId is not checked here; an empty string places the doc at the top level.
     */
    fun addDoc(bookId: String, parentId: String = "", title: String = "", body: String = ""): String? {
        val book = bookOrNull(bookId) ?: return null
        val doc = DocNode(id = "d${System.currentTimeMillis()}_${++docSeq}", parentId = parentId, title = title.trim(), body = body)
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), docsRaw = book.docsRaw + doc))
        return doc.id
    }

    /**
     * The title is trimmed; an unknown doc id only bumps updatedAt.
     */
    fun renameDoc(bookId: String, docId: String, title: String) {
        val book = bookOrNull(bookId) ?: return
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map { if (it.id == docId) it.copy(title = title.trim()) else it },
            )
        )
    }

    /**
     * 文档删除：只给该节点打墓碑，行仍保留在 docsRaw 中。子树含大纲根时拒绝删除。
     * 成功返回 1，否则返回 0。
     */
    fun removeDoc(bookId: String, docId: String): Int {
        // Returns 0 when the book is unknown, when docSubtree yields nothing, or when the outline
        // root sits in the subtree.
        val book = bookOrNull(bookId) ?: return 0
        val removing = book.docSubtree(docId).map { it.id }.toSet()
        if (removing.isEmpty()) return 0
        // Deleting any folder that contains the outline root is refused, not only the root itself.
        if (book.outlineId.isNotEmpty() && book.outlineId in removing) return 0
        val now = System.currentTimeMillis()
        // 墓碑：只标记该节点本身
        val docs = book.docsRaw.map { d -> if (d.id == docId) d.copy(deletedAt = now) else d }
        updateBook(book.copy(updatedAt = now, docsRaw = docs))
        return 1
    }

    /** 单篇设定置空：body 清空为未发送，不做级联。 */
    fun clearDoc(bookId: String, docId: String): Boolean {
        // True only when the doc had a body or was marked sent.
        val book = bookOrNull(bookId) ?: return false
        return wipe(book, setOf(docId)) > 0
    }

    /** 文件夹清空内容：清空子树内（不含文件夹本身）所有设定 body，不级联删结构。 */
    fun clearDocSubtree(bookId: String, docId: String): Int {
        val book = bookOrNull(bookId) ?: return 0
        // The folder itself is excluded, so its own body survives while every descendant is
        // cleared.
        val subtree = book.docSubtree(docId).map { it.id }.filter { it != docId }.toSet()
        if (subtree.isEmpty()) return 0
        return wipe(book, subtree)
    }

    /**
     * 把 [ids] 中有内容/已发送的设定置空为未发送。
     * @return 实际被清空的篇数（已是空的不计，嵌套重复只计一次）。
     */
    private fun wipe(book: Book, ids: Set<String>): Int {
        // Only live docs from book.docs that have a body or the sent flag count: with ids {a, b}
        // where a is already empty and unsent, the result is 1.
        val wiped = book.docs.filter { it.id in ids && (it.body.isNotEmpty() || it.sent) }.map { it.id }.toSet()
        if (wiped.isEmpty()) return 0
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map {
                    if (it.id in wiped) it.copy(sent = false, body = "") else it
                },
            )
        )
        return wiped.size
    }

    /** 切换一章 / 一篇设定的「送入 AI」标记（sent）。 */
    fun toggleSent(bookId: String, key: TextKey) {
        // Flips the flag on the chapter or doc with that id, then saves through updateBook.
        val book = bookOrNull(bookId) ?: return
        updateBook(
            when (key) {
                is TextKey.Chapter -> book.copy(volumes = book.volumes.map { v ->
                    v.copy(chaptersRaw = v.chaptersRaw.map { if (it.id == key.id) it.copy(sent = !it.sent) else it })
                })
                is TextKey.Doc -> book.copy(docsRaw = book.docsRaw.map { if (it.id == key.id) it.copy(sent = !it.sent) else it })
            }
        )
    }

    /**
     * The moved doc must be live, in book.docs; an empty newParentId moves it to the top level.
     */
    fun moveDoc(bookId: String, docId: String, newParentId: String): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val src = book.docs.firstOrNull { it.id == docId } ?: return false
        // 不能移入自身或其后代，否则成环。
        if (src.id == newParentId) return false
        if (newParentId.isNotEmpty()) {
            // Moving a folder under itself or any of its descendants would form a cycle, so it is
            // refused.
            if (newParentId in book.docSubtree(src.id).map { it.id }) return false
            // The new parent must be a live doc.
            if (book.docs.none { it.id == newParentId }) return false
        }
        updateBook(
            book.copy(
                updatedAt = System.currentTimeMillis(),
                docsRaw = book.docsRaw.map { if (it.id == docId) it.copy(parentId = newParentId) else it },
            )
        )
        return true
    }

    /** [index] 是 [toVolumeId] 内活章序列中的插入位置；超出末尾时插到最后一个活章之后。 */
    fun moveChapterTo(bookId: String, chapterId: String, toVolumeId: String, index: Int): Boolean {
        // The target volume must exist before anything is removed.
        val book = bookOrNull(bookId) ?: return false
        if (book.volumes.none { it.id == toVolumeId }) return false
        // Finds the chapter in any volume, trashed or not.
        val chapter = book.volumes.firstNotNullOfOrNull { v -> v.chaptersRaw.firstOrNull { it.id == chapterId } } ?: return false
        val stripped = book.volumes.map { v ->
            if (v.chaptersRaw.any { it.id == chapterId }) v.copy(chaptersRaw = v.chaptersRaw.filter { it.id != chapterId }) else v
        }
        val withInsert = stripped.map { v ->
            if (v.id != toVolumeId) return@map v
            val cs = v.chaptersRaw.toMutableList()
            // With target raw list [A, x(trashed), B]: index 1 anchors on B, giving [A, x, M, B];
            // index 5 is past the live count, giving [A, x, B, M]; a negative index anchors on A.
            val aliveIds = cs.filter { it.alive }.map { it.id }
            val at: Int = when {
                index >= aliveIds.size -> cs.indexOfLast { it.alive }.let { if (it < 0) cs.size else it + 1 }
                else -> { val anchor = aliveIds[index.coerceAtLeast(0)]; cs.indexOfFirst { it.id == anchor } }
            }
            // Clamping keeps the insert inside the list when the anchor lookup returns -1.
            cs.add(at.coerceIn(0, cs.size), chapter)
            v.copy(chaptersRaw = cs)
        }
        // The moved chapter becomes the book's last chapter, as in moveChapterToVolume.
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = withInsert, lastChapterId = chapterId))
        return true
    }

    /**
     * The index counts positions after the volume is taken out and is clamped: index 99 on three
     * volumes puts it last.
     */
    fun moveVolumeTo(bookId: String, volumeId: String, index: Int): Boolean {
        val book = bookOrNull(bookId) ?: return false
        val from = book.volumes.indexOfFirst { it.id == volumeId }
        if (from < 0) return false
        val list = book.volumes.toMutableList()
        val vol = list.removeAt(from)
        list.add(index.coerceIn(0, list.size), vol)
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), volumes = list))
        return true
    }

    fun moveDocTo(bookId: String, docId: String, newParentId: String, index: Int): Boolean {
        val book = bookOrNull(bookId) ?: return false
        // Unlike moveDoc, the source is looked up in docsRaw, so a trashed doc can be moved too.
        val src = book.docsRaw.firstOrNull { it.id == docId } ?: return false
        if (docId == newParentId) return false
        if (newParentId.isNotEmpty()) {
            if (book.docs.none { it.id == newParentId }) return false
            if (newParentId in book.docSubtree(docId).map { it.id }) return false
        }
        // The doc is taken out before siblings are counted, so index counts the other children
        // only.
        val list = book.docsRaw.filter { it.id != docId }
        val sibs = list.filter { it.parentId == newParentId }
        // Index 1 among siblings [s0, s1, s2] places the doc just before s1; an index at or past
        // the count places it after the last sibling, or at the list end when the parent has no
        // children.
        val absAt = if (index >= sibs.size) list.indexOfLast { it.parentId == newParentId }.let { if (it < 0) list.size else it + 1 } else list.indexOf(sibs[index.coerceAtLeast(0)])
        val updated = list.toMutableList().apply { add(absAt.coerceIn(0, list.size), src.copy(parentId = newParentId)) }
        updateBook(book.copy(updatedAt = System.currentTimeMillis(), docsRaw = updated))
        return true
    }

    // ===== Usage tracking =====

    private var activeSince: Long? = null

    /**
     * Only starts a slice when none is open, so repeated foreground calls do not reset the start
     * time.
     */
    fun appForeground() { if (activeSince == null) activeSince = SystemClock.elapsedRealtime() }

    /**
     * Closes the running slice and writes usage now instead of waiting for the debounce.
     */
    fun appBackground() { commitActive(); flushUsageNow() }

    /**
     * Adds the open slice to today: resumed at 10_000 ms and committed at 95_000 ms adds 85_000
     * ms.
     */
    fun commitActive() {
        val since = activeSince ?: return
        val now = SystemClock.elapsedRealtime()
        val delta = now - since
        // The start moves to now before the one-second check, so a slice under a second is
        // dropped, not carried into the next commit.
        activeSince = now
        if (delta < 1_000) return
        // The whole slice is credited to the day it is committed on.
        val key = today().dayKey()
        _usageDays.value = foldDay(key) { it.copy(activeMs = it.activeMs + delta) }
        scheduleUsageSave()
    }

    // AI calls report usage from IO threads; the fold runs on the main thread, as recordActive's does.
    fun recordAiUsage(usage: TokenUsage) = onMain {
        val key = today().dayKey()
        _usageDays.value = foldDay(key) {
            it.copy(
                aiCalls = it.aiCalls + 1,
                promptTokens = it.promptTokens + usage.prompt,
                completionTokens = it.completionTokens + usage.completion,
                estimatedCalls = it.estimatedCalls + if (usage.estimated) 1 else 0,
            )
        }
        scheduleUsageSave()
    }

    /**
     * 在第 [k] 天的记录上应用 [f] 并返回新列表：先在所有天里按 day 字段找，
     * 找不到就新建一条零记录 —— 列表里不会出现重复的 day 行。
     */
    private fun foldDay(k: String, f: (UsageDay) -> UsageDay): List<UsageDay> =
        _usageDays.value.let { list ->
            val hit = list.find { it.day == k } ?: UsageDay(k)
            // The touched day is removed and re-added at the end: with [d1, d2] and k = d1 the
            // result is [d2, f(d1)].
            list.filterNot { it.day == k } + f(hit)
        }

    /** 用量写盘 debounce：800ms 后整批写一次。 */
    private var usageJob: Job? = null
    /**
     * Each call cancels the pending write, so a burst of updates produces one write 800 ms after
     * the last.
     */
    private fun scheduleUsageSave() {
        // Same guard as flush: nothing is scheduled after a failed book read.
        if (loadFailed) return
        usageJob?.cancel()
        usageJob = viewModelScope.launch {
            delay(800)
            persistUsage()
        }
    }

    /** 立刻落盘（不等 debounce）。 */
    fun flushUsageNow() {
        // The pending delayed write is cancelled and replaced by an immediate one.
        usageJob?.cancel()
        viewModelScope.launch { persistUsage() }
    }

    /** 落盘：整批写入。空表跳过。 */
    private suspend fun persistUsage() {
        // Every known day is written on each save, not only the changed one.
        val list = _usageDays.value
        if (list.isEmpty()) return
        // 写失败只 warn，不抛出。
        runCatching {
            list.forEach {
                dao.putUsage(
                    UsageDayEntity(
                        it.day, it.activeMs, it.aiCalls, it.promptTokens, it.completionTokens, it.estimatedCalls,
                    ),
                )
            }
        }.onFailure { Log.w("LeziNovel", "写使用账本失败", it) }
    }

    // ── 空格 ──

    /**
     * 收下导入的图片。读在 IO。
     * 返回成功收下的页数（调用方提示用）。
     */
    suspend fun addImages(uris: List<Uri>): Int {
        // An empty pick imports nothing and returns 0.
        if (uris.isEmpty()) return 0
        val ctx = getApplication<Application>()
        // The id is fixed before import so the imported files are stored under it and
        // clearImages can remove them.
        val itemId = "l${System.currentTimeMillis()}" // 先定好 id
        // importImages returns the stored page names and their total size in bytes.
        val (pages, totalBytes) = withContext(Dispatchers.IO) { importImages(uris, ctx, itemId) }
        // No page could be read, so files already stored under the id are removed and no item is
        // created.
        if (pages.isEmpty()) {
            // 整批都没读成：清理残留
            withContext(Dispatchers.IO) { clearImages(ctx, itemId) }
            return 0
        }
        val now = System.currentTimeMillis()
        // The first page is the item's asset; the pages list is filled only for multi-page
        // imports.
        val item = LibItem(
            id = itemId,
            kind = LibKind.IMAGE.id,
            asset = pages.first(),
            meta = if (pages.size > 1) LibMeta(pages = pages) else LibMeta(),
            bytes = totalBytes,
            createdAt = now,
            updatedAt = now,
        )
        // Prepended so the newest item comes first.
        _lib.value = listOf(item) + _lib.value
        scheduleSave()
        return pages.size
    }

    /**
     * 收下一本书。读+解析全在 IO。
     * @return null=收下了 / String=失败原因
     */
    suspend fun addBook(uri: Uri): String? {
        // The ingest result is either a reason to show or the parsed text with title, source and
        // chapters.
        val ctx = getApplication<Application>()
        when (val r = withContext(Dispatchers.IO) { ingestBook(ctx, uri) }) {
            is BookIngest.Bad -> return r.reason
            is BookIngest.Ok -> {
                // The id is chosen before writing because the body file is stored under it.
                val itemId = "l${System.currentTimeMillis()}" // 先定好 id
                // 正文写磁盘；写不进 → 整本失败。
                val bytes = withContext(Dispatchers.IO) { writeBookBody(ctx, itemId, r) }
                    ?: return "写不进本地存储 —— 检查空间"
                val now = System.currentTimeMillis()
                // The item stores only metadata; the text itself stays in the body file.
                val item = LibItem(
                    id = itemId,
                    kind = LibKind.DOC.id,
                    title = r.title,
                    source = r.source,
                    meta = LibMeta(
                        chars = r.text.count { !it.isWhitespace() },
                        chapters = r.chapters,
                        file = "body.txt",
                    ),
                    bytes = bytes,
                    createdAt = now,
                    updatedAt = now,
                )
                _lib.value = listOf(item) + _lib.value
                scheduleSave()
                return null
            }
        }
    }

    /** 文档正文读取。 */
    suspend fun libText(item: LibItem): String? {
        // Items without a body file return their inline text at once; others read from disk on IO
        // and may return null.
        if (!item.bodyInFile) return item.text
        return withContext(Dispatchers.IO) { LibStore.readBody(getApplication(), item.id, item.meta.file) }
    }

    /** 添加一条笔记；内容为空返回 null，否则返回新条目 id。 */
    fun addNote(text: String): String? {
        // Text that trims to empty creates nothing.
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return null
        val now = System.currentTimeMillis()
        // The id is "l" plus the same milliseconds used for both timestamps.
        val item = LibItem(
            id = "l$now",
            kind = LibKind.NOTE.id,
            text = trimmed,
            createdAt = now,
            updatedAt = now,
        )
        _lib.value = listOf(item) + _lib.value
        scheduleSave()
        return item.id
    }

            /** 删除一条灵感。 */
            fun removeLib(id: String) {
                // Unknown ids return before anything changes; the item's files are removed on IO
                // after the list has dropped it.
                val target = _lib.value.firstOrNull { it.id == id } ?: return
                _lib.value = _lib.value.filterNot { it.id == id }
                viewModelScope.launch(Dispatchers.IO) {
                    LibStore.removeAll(getApplication(), id)
                }
                scheduleSave()
            }

            /** 灵感归属到一本书。 */
            fun ownLib(id: String, bookId: String) {
                // No check that the book exists; an unknown id leaves the list unchanged but still
                // schedules a save.
                _lib.value = _lib.value.map { li ->
                    if (li.id == id) li.copy(bookId = bookId) else li
                }
                scheduleSave()
            }

            /** 灵感存成「来自灵感 · N」资料，返回书名。 */
            fun libToDoc(id: String): String? {
                // Needs the item to be attached to an existing book.
                val it = _lib.value.firstOrNull { it.id == id } ?: return null
                if (it.bookId.isBlank()) return null
                val b = bookOrNull(it.bookId) ?: return null
                // The title counts live docs: a book with four docs gets a title ending in 5.
                addDoc(b.id, title = "来自灵感 · ${b.docs.size + 1}", body = it.text)
                _lib.value = _lib.value.filterNot { x -> x.id == id }
                scheduleSave()
                return b.name
            }

            /** 直接保存资料库里的编辑后段落。用换行连接。 */
            fun saveLib(id: String, paragraphs: List<String>) {
                // Unknown ids change nothing.
                val it = _lib.value.firstOrNull { it.id == id } ?: return
                val newText = paragraphs.joinToString("\n")
                if (newText == it.text) return    // 没变，不写盘
                _lib.value = _lib.value.map { li -> if (li.id == id) li.copy(text = newText) else li }
                scheduleSave()
            }

            /** 把资料库条目作成资料节点加到指定书的 docs，取走后从资料库删掉。 */
            fun libIntoCatalog(id: String, bookId: String): Boolean {
                // Unlike libToDoc, the item need not be attached to the book first.
                val it = _lib.value.firstOrNull { it.id == id } ?: return false
                val b = bookOrNull(bookId) ?: return false
                // Titles keep the first 11 characters: a 15-character note becomes 11 characters
                // plus an ellipsis.
                val t = it.text.take(11) + if (it.text.length > 11) "…" else ""
                addDoc(b.id, title = t, body = it.text)
                _lib.value = _lib.value.filterNot { x -> x.id == id }
                scheduleSave()
                return true
            }

            /** 灵感：整段 → 当前文脉正文（接在末段后）。 */
            fun libToBody(id: String): LibLanding? =
                libPushToBody(id) { it.paras }

            /** 灵感：选段 → 当前文脉正文。 */
            fun libSectionToBody(id: String, section: String): LibLanding? =
                libPushToBody(id) { section.split("\n").filter { s -> s.isNotBlank() } }

            /** 灵感 → 当前文脉正文。优先资料节点，否则章节。 */
            private fun libPushToBody(id: String, pick: (LibItem) -> List<String>): LibLanding? {
                // Shared by the whole-item and selected-section variants; pick decides which
                // paragraphs are added.
                val it = _lib.value.firstOrNull { it.id == id } ?: return null
                if (it.bookId.isBlank()) return null
                val b = bookOrNull(it.bookId) ?: return null
                // The last location is used only when it is in the item's own book.
                val loc = _lastLocation.value?.takeIf { x -> x.bookId == b.id }
                val target = loc?.key
                // 优先：存到 docs 节点
                val node = target?.let { key -> b.docOrNull(key) }
                if (node != null) {
                    // Blank lines are dropped from the existing body before the new paragraphs are
                    // added.
                    val newBody = node.body.split("\n").filter { it.isNotBlank() } + pick(it)
                    val docs = b.docsRaw.map { x ->
                        if (x.id == node.id) x.copy(body = newBody.joinToString("\n")) else x
                    }
                    // noted records the word-count change against the book before the edit.
                    updateBook(b.copy(docsRaw = docs).let { bb -> bb.noted(b) })
                    takeOutOfLib(id)
                    return LibLanding(b.id, TextKey.Doc(node.id), "${b.name} · ${node.display}")
                }
                // 兜底：存到当前章，没有则最后一章
                val ch = target?.let { b.chapterOrNull(it) } ?: b.chapters.lastOrNull() ?: return null
                // Without a matching location the text goes to the book's last chapter; a book
                // with no chapters returns null and keeps the item.
                val newText = ch.text.filter { it.isNotBlank() } + pick(it)
                val volumes = b.volumes.map { v ->
                    if (v.chaptersRaw.any { c -> c.id == ch.id })
                        v.copy(chaptersRaw = v.chaptersRaw.map { c ->
                            if (c.id == ch.id) c.copy(text = newText) else c
                        })
                    else v
                }
                updateBook(b.copy(volumes = volumes).let { bb -> bb.noted(b) })
                takeOutOfLib(id)
                // The landing names the book, the key written to and a label for the screen.
                return LibLanding(b.id, TextKey.Chapter(ch.id), "${b.name} · ${ch.display(b.chapterOrder(ch.id))}")
            }

            /** Agent 卡片「一键执行」——把结构动作实际落到当前书。返回用户可见结果。 */
            fun applyAgentCard(
                bookId: String,
                sessionId: String,
                messageIndex: Int,
                card: AgentCard,
            ): String? {
                // A card already done returns null at once.
                if (card.done) return null
                val b = bookOrNull(bookId) ?: return null
                // Unknown actions count as failure, so nothing is marked done.
                val ok = when (card.action) {
                    "add_outline"  -> addOutlineFromCard(b, card.payload)
                    "insert_text"  -> insertFromCard(b, card.payload)
                    "save_library" -> addNote(card.payload) != null
                    else           -> false
                }
                // Only a successful action marks the card, so a failed one can be tried again.
                if (ok) {
                    // 标记已执行
                    markCardDone(bookId, sessionId, messageIndex, card)
                }
                return if (ok) when (card.action) {
                    "add_outline"  -> "已加进大纲"
                    "insert_text"  -> "已写进正文末尾"
                    "save_library" -> "已存进资料库"
                    else           -> "已执行"
                } else null
            }

            /** 卡片正文按行接到当前文脉末尾：优先资料节点，否则当前章或最后一章。 */
            private fun insertFromCard(b: Book, payload: String): Boolean {
                // Lines are trimmed and blank ones dropped; a payload with no text fails.
                val lines = payload.split("\n").map { it.trim() }.filter { it.isNotBlank() }
                if (lines.isEmpty()) return false
                val loc = _lastLocation.value?.takeIf { x -> x.bookId == b.id }
                val target = loc?.key
                val node = target?.let { key -> b.docOrNull(key) }
                if (node != null) {
                    val newBody = node.body.split("\n").filter { it.isNotBlank() } + lines
                    val docs = b.docsRaw.map { x ->
                        if (x.id == node.id) x.copy(body = newBody.joinToString("\n")) else x
                    }
                    updateBook(b.copy(docsRaw = docs).let { bb -> bb.noted(b) })
                    return true
                }
                val ch = target?.let { b.chapterOrNull(it) } ?: b.chapters.lastOrNull() ?: return false
                val newText = ch.text.filter { it.isNotBlank() } + lines
                val volumes = b.volumes.map { v ->
                    if (v.chaptersRaw.any { c -> c.id == ch.id })
                        v.copy(chaptersRaw = v.chaptersRaw.map { c ->
                            if (c.id == ch.id) c.copy(text = newText) else c
                        })
                    else v
                }
                updateBook(b.copy(volumes = volumes).let { bb -> bb.noted(b) })
                return true
            }

            private fun addOutlineFromCard(b: Book, payload: String): Boolean {
                // The first line is the title and must not be blank; the rest, trimmed, becomes
                // the body.
                val title = payload.lineSequence().firstOrNull()?.trim().orEmpty()
                if (title.isEmpty()) return false
                val body = payload.lineSequence().drop(1).joinToString("\n").trim()
                // A top-level node; the title is cut to 60 characters.
                val node = DocNode(
                    id = "d" + System.currentTimeMillis(),
                    parentId = "",
                    title = title.take(60),
                    body = body,
                )
                val nb = b.copy(docsRaw = b.docsRaw + node).noted(b)
                updateBook(nb)
                return true
            }

    /**
     * Suffix counter so sessions created in the same millisecond still get distinct ids.
     */
    private var sessionSeq = 0

    /** 把某会话第 messageIndex 条消息里与 card 同 kind/title/payload 的卡片标为已完成。 */
    private fun markCardDone(bookId: String, sessionId: String, messageIndex: Int, card: AgentCard) {
        // Cards are matched by kind, title and payload, not by position, in the one message at
        // messageIndex.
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

    // ── 藏书 ──
    private fun takeOutOfLib(id: String) {
        // Removes the item and schedules a save; its files are not deleted here.
        _lib.value = _lib.value.filter { it.id != id }; scheduleSave()
    }

    // ── 阅读器最近停靠 ──

    /** 上报阅读器最近停靠。key 非空 → 记到该处；key=null → 换书时只记书、锚置空，同一本书则保留原记录。 */
    fun rememberLocation(bookId: String, key: TextKey? = null) {
        // With key null: a different book gives a location with no key, while the same book keeps
        // its stored key.
        val cur = _lastLocation.value
        _lastLocation.value = when {
            key != null -> LastLocation(bookId, key)
            cur == null || cur.bookId != bookId -> LastLocation(bookId, null)
            else -> cur
        }
    }

    // ── 当前助手 ──

    /** hostOf：会话所在的工作区，优先未删除的，找不到再看已删除的。 */
    private fun hostOf(sessionId: String): Book? =
        _books.value.firstOrNull { it.deletedAt == 0L && it.sessionsRaw.any { ss -> ss.id == sessionId } }
            ?: _books.value.firstOrNull { it.sessionsRaw.any { ss -> ss.id == sessionId } }

    /** sessionById：全会话池查找（工作区 + 散会话，含回收站）。 */
    fun sessionById(sessionId: String): Session? =
        hostOf(sessionId)?.sessionsRaw?.firstOrNull { it.id == sessionId }
            ?: _loose.value.firstOrNull { it.id == sessionId }

    /** allSessions：工作区会话 + 活的散会话，按最近一条消息（没有则按创建）时间降序。 */
    fun allSessions(): List<Session> =
        (_books.value.flatMap { it.sessions } + _loose.value.filter { it.alive }).sortedByDescending { maxOf(it.createdAt, it.messages.lastOrNull()?.at ?: 0L) }

    /** workspacesOf：会话所属（未删除）工作区的名称列表，散会话为空。 */
    fun workspacesOf(sessionId: String): List<String> =
        _books.value.filter { it.deletedAt == 0L && it.sessionsRaw.any { ss -> ss.id == sessionId } }.map { it.name }

    /** workspaceIdOf：会话所属工作区 id（空=散会话） */
    fun workspaceIdOf(sessionId: String): String = hostOf(sessionId)?.id ?: ""

    /** putSession：就地改某会话，工作区 / 散 都写对地方。 */
    internal fun putSession(sessionId: String, f: (Session) -> Session) {
        // Book-hosted sessions go through updateBook; loose ones are edited in _loose; an unknown
        // id does nothing.
        val host = hostOf(sessionId)
        if (host != null) { updateBook(host.copy(sessionsRaw = host.sessionsRaw.map { if (it.id == sessionId) f(it) else it })); return }
        if (_loose.value.none { it.id == sessionId }) return
        _loose.value = _loose.value.map { if (it.id == sessionId) f(it) else it }
        scheduleSave()
    }

    /** newSession：起新会话，返回其 id。
     *  bookId 空白 / 传 null → 落到散会话池；bookId 显式传 → 落该工作区（找不到返回 null）。
     *  groupId→归到某工作群。 */
    fun newSession(bookId: String?, groupId: String = ""): String? {
        // A blank or null bookId means a loose session; a named book that does not exist returns
        // null.
        val isLoose = bookId.isNullOrBlank()
        val book = if (isLoose) null else bookOrNull(bookId!!)
        if (!isLoose && book == null) return null
        // A blank or unknown groupId leaves the session outside any group.
        val g = groupId.takeIf { it.isNotBlank() }?.let { groupById(it) }
        val now = System.currentTimeMillis()
        // Group sessions are named after the group plus the time; others get a running number from
        // all live sessions, so with four existing sessions the new one is numbered 5.
        val name = if (g != null) {
            "${g.name.ifBlank { "未名工作群" }} · ${clockLabel(now)}"  // 工作群会话名 = 工作群名 + 当前时间
        } else {
            "新对话 ${allSessions().size + 1}"
        }
        // Milliseconds plus a counter keep ids distinct within one millisecond.
        val sid = "s${System.currentTimeMillis()}_${++sessionSeq}"
        // 会话沿用当前助手 (_agentId) 及其序号
        val session = Session(sid, name, now, _agentId.value, g?.id ?: "", indexOfAgentNow(_agentId.value).coerceAtLeast(0))
        // New sessions are prepended so they list first.
        if (isLoose) { _loose.value = listOf(session) + _loose.value; scheduleSave() }
        else updateBook(book!!.copy(sessionsRaw = listOf(session) + book.sessionsRaw))
        return session.id
    }

    /** attachWorkspace：散会话 → 挂上工作区。成功回 true。 */
    fun attachWorkspace(sessionId: String, bookId: String): Boolean {
        // Both the target book and the session must exist.
        val book = bookOrNull(bookId) ?: return false; val s = sessionById(sessionId) ?: return false
        // Already in that book counts as success with no change.
        if (book.sessionsRaw.any { it.id == sessionId }) return true                                // 已属该工作区，幂等
        _loose.value = _loose.value.filter { it.id != sessionId }                            // 从对话池摘除
        // Removes the session from every book so it ends up in exactly one place.
        _books.value = _books.value.map { x -> if (x.sessionsRaw.any { it.id == sessionId }) x.copy(sessionsRaw = x.sessionsRaw.filter { it.id != sessionId }) else x }  // 工作区单归属，先全池清同 id
        // Read again after the removals; the earlier copy is used if the lookup now finds nothing.
        val s1 = sessionById(sessionId) ?: s                                                          // 再取一次，取不到用先前的
        updateBook(book.copy(sessionsRaw = listOf(s1) + book.sessionsRaw))                            // 进工作区
        scheduleSave(); return true
    }

    /** detachWorkspace：摘出工作区，放回散会话池。对话本身不删。 */
    fun detachWorkspace(sessionId: String) {
        // Only book-hosted sessions move; a loose or unknown id does nothing.
        val host = hostOf(sessionId) ?: return
        // hostOf matched this id, so first finds the session.
        val s = host.sessionsRaw.first { it.id == sessionId }
        updateBook(host.copy(sessionsRaw = host.sessionsRaw.filter { it.id != sessionId }))            // 出工作区
        _loose.value = listOf(s) + _loose.value                                                      // 进对话池
        scheduleSave()
    }

    /**
     * Appends a user message and starts no reply.
     */
    fun appendMessage(bookId: String, sessionId: String, text: String) {
        putSession(sessionId) { it.copy(messages = it.messages + Message(true, text)) }
    }

    fun sendAiMessage(
        bookId: String,
        sessionId: String,
        userText: String,
        contextText: String,
        onNotify: (String) -> Unit,
    ): Boolean {
        if (!requireAi(onNotify)) return false
        // Warms the library cache in the background so tool reads hit the cache; failures are
        // ignored.
        viewModelScope.launch(Dispatchers.IO) { runCatching { warmLibCache() } }
        // An unknown bookId falls back to the book with blank id.
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        // Captured before closing so the busy notice can say whether a question was pending.
        val wasAsking = liveAsk != null
        // A pending ask is cancelled even when the send is then refused as busy.
        liveAsk?.close()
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
        // Sessions in a usable group go through the group path instead.
        if (group != null) {
            return sendGroupMessage(book, session, group, userText, contextText, onNotify)
        }
        // planAi has already notified the user when it returns null.
        val plan = planAi(book, session, userText, contextText, onNotify) ?: return false
        val now = System.currentTimeMillis()
        // Adds the user message and an empty reply from the agent that commitStep then fills in.
        putSession(sessionId) {
            it.copy(
                messages = it.messages +
                    Message(fromUser = true, text = userText, at = now) +
                    Message(fromUser = false, text = "", by = plan.agentName, at = now)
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
        // Members whose agents no longer exist are skipped.
        val members = group.memberIds.mapNotNull { agentByIdNow(it) }
        // Fewer than two resolvable members makes the send fail.
        if (members.size < 2) return false
        val names = members.map { it.name }
        // 被 @ 到的成员回答；没人被 @ 时交给 helper，没有 helper 则交给第一个非 mascot 成员
        val responders = members.filter { userText.contains("@" + it.name) }.ifEmpty {
            // With nobody mentioned, helper answers, else the first member that is not mascot.
            listOfNotNull(members.firstOrNull { it.id == "helper" } ?: members.firstOrNull { it.id != "mascot" })
        }
        if (responders.isEmpty()) return false
        val sid = session.id
        // The user message is added once, before any reply starts.
        putSession(sid) {
            it.copy(messages = it.messages + Message(fromUser = true, text = userText, at = System.currentTimeMillis()))
        }
        // All responders run one after another inside this IO coroutine.
        viewModelScope.launch(Dispatchers.IO) {
            // Marks the session busy from inside the coroutine.
            _aiBusy.value = sid
            // 成员依次发言，后一位能看到前面的回复
            for ((i, agent) in responders.withIndex()) {
                // The first responder uses the session captured before the user message was added,
                // with the text as its question; later ones re-read the session, which by then
                // holds the earlier replies.
                val current = if (i == 0) session else sessionById(sid) ?: break
                // Later responders get a fixed prompt built around their name instead of the
                // user's text, which already sits in the re-read history.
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
                // A failed plan ends the loop for the remaining responders.
                val plan = planAi(book, current, prompt, contextText, onNotify, agent.id, names) ?: break
                // The empty reply is added on the main thread, where session edits run.
                onMain { putSession(sid) {
                    it.copy(
                        messages = it.messages +
                            Message(fromUser = false, text = "", by = plan.agentName, at = System.currentTimeMillis())
                    )
                } }
                // join waits for each reply before the next member is planned.
                runAi(sid, plan, onNotify).join()
                // Set again after each run so the session keeps reading as busy until the loop
                // ends.
                _aiBusy.value = sid
            }
            // 会话的当前成员落到最后一位发言者
            responders.lastOrNull()?.let { last ->
                onMain { putSession(sid) {
                    // The session's current agent becomes the last responder, with its list index
                    // or 0.
                    it.copy(agentId = last.id, agentIndex = indexOfAgentNow(last.id).coerceAtLeast(0))
                } }
            }
            // Cleared only after every responder has finished.
            _aiBusy.value = null
        }
        return true
    }

    /**
     * Unlike sendAiMessage, this adds no user message; the fixed prompt frames the call for the
     * chosen agent.
     */
    fun callMember(sessionId: String, agentId: String, onNotify: (String) -> Unit): Boolean {
        if (_aiBusy.value != null) {
            onNotify("\u4e0a\u4e00\u6761\u8fd8\u5728\u751f\u6210 \u2014\u2014 \u7b49\u5b83\u8bf4\u5b8c")
            return false
        }
        val session = sessionById(sessionId) ?: return false
        val agent = agentByIdNow(agentId) ?: return false
        // Loose sessions get the book with blank id.
        val book = bookOrNull(workspaceIdOf(sessionId)) ?: NO_WORKSPACE
        // Member names are passed only when the session's group exists.
        val names = groupById(session.groupId)?.memberIds?.mapNotNull { agentByIdNow(it)?.name } ?: emptyList()
        // Context text is empty; the agent works from the history and the fixed prompt.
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
        // Only the empty reply is appended before the run starts.
        putSession(sessionId) {
            it.copy(
                messages = it.messages +
                    Message(fromUser = false, text = "", by = plan.agentName, at = System.currentTimeMillis())
            )
        }
        runAi(sessionId, plan, onNotify)
        return true
    }

    /** 重新生成——把最后那条 AI 回复删掉、用同样的提问重问一遍 */
    fun regenerate(bookId: String, sessionId: String, contextText: String, onNotify: (String) -> Unit): Boolean {
        // Checks the relay before touching the session, so a missing setup never drops replies.
        if (!requireAi(onNotify)) return false
        // 后台预热库缓存，失败忽略
        viewModelScope.launch(Dispatchers.IO) { runCatching { warmLibCache() } }
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        if (_aiBusy.value != null) { onNotify("上一条还在生成 —— 等它说完"); return false }
        val sess = sessionById(sessionId) ?: return false
        val msgs = sess.messages.toMutableList()
        // Trailing replies are stripped: [U1, A1, U2, A2, A2b] becomes [U1, A1, U2].
        while (msgs.isNotEmpty() && !msgs.last().fromUser) msgs.removeAt(msgs.lastIndex)
        // A session with no user message left has nothing to ask again.
        val last = msgs.lastOrNull() ?: run { onNotify("这场对话里还没有你的提问"); return false }
        // The question is removed from the history because planAi adds it back as userText.
        val base = sess.copy(messages = msgs.dropLast(1))
        val plan = planAi(book, base, last.text, contextText, onNotify) ?: return false
        // The stored messages become the kept history plus one new empty reply.
        putSession(sessionId) { it.copy(
            messages = msgs + Message(false, "", plan.agentName, at = System.currentTimeMillis())
        ) }
        runAi(sessionId, plan, onNotify)
        return true
    }

    /** 编辑并重发——改写某条你发过的话：截掉它及之后的消息、用新文字重问 */
    fun editAndResend(bookId: String, sessionId: String, index: Int, newText: String, contextText: String, onNotify: (String) -> Unit): Boolean {
        // Setup is not checked here; planAi rejects an unconfigured relay itself.
        val book = bookOrNull(bookId) ?: NO_WORKSPACE
        if (_aiBusy.value != null) { onNotify("上一条还在生成 —— 等它说完"); return false }
        val sess = sessionById(sessionId) ?: return false
        val old = sess.messages.getOrNull(index)
        // Only a user's own message can be edited.
        if (old == null || !old.fromUser) return false
        val text = newText.trim()
        if (text.isEmpty()) { onNotify("改成一个空句子就发不出去了"); return false }
        // Keeps messages before the edited one: editing index 4 keeps messages 0 to 3.
        val msgs = sess.messages.take(index)
        val base = sess.copy(messages = msgs)   // 历史 = 第 index 条之前（不含这条）
        val plan = planAi(book, base, text, contextText, onNotify) ?: return false
        val now = System.currentTimeMillis()
        // Stores the kept history, the new question and an empty reply; a compaction covering 12
        // messages is reset when only 6 remain.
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
        // Runs on IO; both outcomes report back on the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            val sess = sessionById(sessionId) ?: run {
                withContext(Dispatchers.Main) { onNotify("找不到这场对话") }
                return@launch
            }
            // Exceptions count as failure, like a non-Ok outcome.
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
        // Uses the session as it is now; the threshold test comes from Compactor.shouldCompact.
        val s = sessionById(sessionId) ?: return
        if (!Compactor.shouldCompact(s.messages, s.compact)) return
        viewModelScope.launch(Dispatchers.IO) {
            val out = runCatching { doCompact(s) }.getOrNull()
            // The result is written back on the main thread; failures are dropped quietly.
            if (out is Compactor.Outcome.Ok) withContext(Dispatchers.Main) {
                putSession(sessionId) { it.copy(compact = out.compact) }
            }
        }
    }

    /** 真去压一次：先刷新访问凭证、同步当前通道，再交给 Compactor */
    private suspend fun doCompact(s: Session): Compactor.Outcome {
        // Renewal and sync come first so a built-in relay carries a current token.
        ensureFreshAccess()
        syncActiveChannel()
        // The callback records the token usage into the usage days.
        return Compactor.compact(s.messages, s.compact, _aiRelay.value, doCompactUsageRecorder())
    }

    /** 按书名找书（忽略已删除的）——先精确名，回退模糊包含 */
    private fun findBookByName(q: String): Book? {
        // Strips surrounding book-title brackets; trashed books never match, and an exact name
        // beats a substring match.
        val t = q.trim().removeSurrounding("《", "》").trim()
        if (t.isEmpty()) return null
        return _books.value.firstOrNull { it.deletedAt == 0L && it.name == t }
            ?: _books.value.firstOrNull { it.deletedAt == 0L && it.name.contains(t, ignoreCase = true) }
    }

    /**
     * Volatile because both the main thread and run coroutines on IO read and replace it.
     */
    @Volatile private var liveAsk: AskGate? = null

        /**
         * Returns null, after telling the user, when the relay is incomplete or the chosen agent
         * is unknown or not ready.
         */
        private fun planAi(book: Book, session: Session, userText: String, contextText: String, onNotify: (String) -> Unit, agentIdOverride: String? = null, groupMembers: List<String> = emptyList()): AiPlan? {
        val relay = _aiRelay.value
        if (!relay.configured || relay.model.isBlank()) { onNotify("先去「工作室管理 → 接入」配好中转站并选一个默认模型"); return null }
        // An override, as in group and call-member runs, takes precedence over the session's
        // agent.
        val agent = agentByIdNow(agentIdOverride ?: session.resolvedAgentId())
        val def = agent?.let { definitionOf(it.id) }
        if (agent == null || def == null || !def.ready()) { onNotify("「" + (agent?.name ?: "AI") + "」还没接通道 —— 在「工作室」里挑一个标着「在岗」的"); return null }
        // Tools read library bodies from the cache, rank items through the embedding channel,
        // re-read the book on each call, get a book editor only for a real book, and always get
        // the app editor.
        val tools = def.tools(AgentContext(
            book, _lib.value,
            { item -> libBodyCache[item.id] ?: item.text },
            { query, items -> rankLibrary(query, items) },
            { bookOrNull(book.id) ?: book },
            if (book.id.isNotBlank()) AgentEditorFor(book.id) else null,
            AppEditorImpl()))
        // The turns combine the stored history, the question, the context, tools, group names and
        // the session's compaction.
        return AiPlan(agent.name, def.buildTurns(session.messages, userText, withDefaultContext(agent.id, book, contextText), tools, agent.name, groupMembers, session.compact), tools, def.allowedActions)
    }

        /**
         * Returns null when no configured embedding channel exists or the search throws, leaving
         * the tool to its own handling of a missing ranking.
         */
        private fun rankLibrary(query: String, items: List<LibItem>): List<LibRag.Hit>? {
        val ch = defaultChannel(AiChannelKind.EMBEDDING) ?: return null
        if (!ch.configured) return null
        val relay = relayOf(ch)
        return runCatching {
            // Search data is kept under the app's files directory in ai/rag.
            LibRag.search(query, items, { item -> libBodyCache[item.id] ?: item.text }, relay.baseUrl, relay.apiKey, relay.model, File(getApplication<Application>().filesDir, "ai/rag"))
        }.getOrNull()
    }

    /**
     * Context is filled in only for the writer agent and only when the caller sent none.
     */
    private fun withDefaultContext(agentId: String, book: Book, contextText: String): String {
        if (contextText.isNotBlank() || agentId != "writer") return contextText
        val last = _lastLocation.value?.takeIf { it.bookId == book.id }
        // autoWriterChapter picks the chapter from the last location in this book; with none, the
        // context stays blank.
        val chapter = book.autoWriterChapter(last?.key) ?: return contextText
        // The context gives the chapter's label, its word count and its non-blank paragraphs
        // joined by newlines.
        return "【要接着写的那一章】\n" + chapter.display(book.chapterOrder(chapter.id)) + "（已写 " + chapter.words + " 字）\n\n" + chapter.text.filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * Returns the Job so the group path can join it before the next responder.
     */
    private fun runAi(sessionId: String, plan: AiPlan, onNotify: (String) -> Unit): Job {
        _aiBusy.value = sessionId
        // Closing the old gate wakes any run still waiting on it, which then gets null.
        liveAsk?.close()
        val gate = AskGate().also { liveAsk = it }
        return viewModelScope.launch(Dispatchers.IO) {
            // Renewal and sync run inside the coroutine, so the relay read next carries a current
            // token.
            ensureFreshAccess()
            syncActiveChannel()
            val relay = _aiRelay.value
            val messageAt = System.currentTimeMillis()
            // content, steps and cards are owned by this run and are snapshotted by commitStep
            // before it leaves the thread.
            val content = StringBuilder(); val steps = ArrayList<AiStep>(); var lastCommit = 0L
            val cards = ArrayList<AgentCard>()
            // Ask callbacks block this IO coroutine on the gate for at most 120_000 ms (two
            // minutes).
            // Tools that change the book or the app run on the main thread, where the screens' own
            // edits run, so neither side's read-modify-write overwrites the other's.
            val outcome = runCatching { ToolLoop.run(
                relay, plan.turns, plan.tools.map { t -> if (!ToolPool.writes(t.name)) t else object : AgentTool by t { override fun run(input: String) = onMain { t.run(input) } } },
                { chunk -> content.append(chunk)
                    val now = System.currentTimeMillis()
                    // Chunks arriving within 150 ms of the last commit are only appended to
                    // content and reach the session with a later commit.
                    if (now - lastCommit > 150) { lastCommit = now; commitStep(content, steps, cards, sessionId, messageAt) } },
                RunAiStepHandler(steps, content, cards, this@AppViewModel, sessionId, messageAt),
                RunAiUsageHandler(this@AppViewModel),
                plan.allowedActions,
                { card ->
                    if (cards.none { it.title == card.title && it.kind == card.kind }) { cards.add(card); commitStep(content, steps, cards, sessionId, messageAt) } },
                { _ -> gate.await(120_000L) }) }
            // Closed after the loop so no later answer lands on this run.
            gate.close()
            // Cleared only if no newer run has installed its own gate meanwhile.
            if (liveAsk === gate) liveAsk = null
            // RunAiCompletion runs on the main thread, where session writes happen.
            withContext(Dispatchers.Main) {
                RunAiCompletion(this@AppViewModel, outcome, content, cards, steps, sessionId, messageAt, onNotify).complete()
            }
            // Checks for compaction after each reply; errors are swallowed.
            runCatching { maybeCompact(sessionId) }
        }
    }

    /**
     * Writes the streamed text, steps and cards into the session's last message while that message
     * is a reply.
     */
    internal fun commitStep(content: StringBuilder, steps: List<AiStep>, cards: List<AgentCard>, sessionId: String, messageAt: Long) {
        val printed = content.toString()
        // Snapshots are taken because the run keeps changing these lists; cards already marked
        // done in the stored message replace their fresh copies by kind and title, so a streaming
        // commit never undoes an answer.
        val snapshot = steps.toList(); val cardSnapshot = cards.toList()
        // Only a trailing non-user message is rewritten, and its first non-zero timestamp is kept.
        // The run calls this from an IO thread; the write goes through the main thread.
        onMain { putSession(sessionId) { s -> s.copy(messages = s.messages.mapIndexed { idx, msg ->
            if (idx == s.messages.lastIndex && !msg.fromUser) msg.copy(text = printed, steps = snapshot, cards = cardSnapshot.map { c -> msg.cards.firstOrNull { it.done && it.kind == c.kind && it.title == c.title } ?: c }, at = msg.at.takeIf { value -> value > 0L } ?: System.currentTimeMillis(), elapsedMs = (System.currentTimeMillis() - messageAt).coerceAtLeast(0L)) else msg }) } }
    }

    /** Runs [block] on the main thread and waits for it; on the main thread it runs at once. */
    private fun <T> onMain(block: () -> T): T =
        if (Looper.myLooper() == Looper.getMainLooper()) block() else runBlocking(Dispatchers.Main) { block() }

    /**
     * Start appends an open step; Done closes the latest open step with its note; Think appends a
     * step that is already done.
     */
    internal fun stepEvent(steps: MutableList<AiStep>, content: StringBuilder, cards: List<AgentCard>, sessionId: String, messageAt: Long, event: StepEvent) {
        when (event) {
            is StepEvent.Start -> steps += AiStep(event.label)
            is StepEvent.Done -> steps.indexOfLast { !it.done }.takeIf { it >= 0 }?.let { index -> steps[index] = steps[index].copy(done = true, note = event.note) }
            is StepEvent.Think -> steps += AiStep(event.label, done = true, think = true)
        }
        commitStep(content, steps, cards, sessionId, messageAt)
    }

        /**
         * The card is marked answered even when no run is waiting; the return value tells whether
         * the answer reached a waiting gate.
         */
        fun answerAsk(sessionId: String, msgIndex: Int, cardIndex: Int, text: String): Boolean {
        markCardAnswered(sessionId, msgIndex, cardIndex, text)
        return liveAsk?.offer(text) == true
    }

        /**
         * Sends a fixed instruction telling the agent to decide for itself and stop asking.
         */
        fun skipAsk(sessionId: String, msgIndex: Int, cardIndex: Int) {
        markCardAnswered(sessionId, msgIndex, cardIndex, "")
        liveAsk?.offer("你自己定，按你的判断往下做，不要再问这个问题")
    }

        /**
         * An unknown message, an out-of-range card or a card already done leaves the session
         * unchanged.
         */
        private fun markCardAnswered(sessionId: String, msgIndex: Int, cardIndex: Int, answer: String) {
        putSession(sessionId) { s ->
            val msg = s.messages.getOrNull(msgIndex) ?: return@putSession s
            val msgCards = msg.cards.toMutableList()
            val card = msgCards.getOrNull(cardIndex)?.takeIf { !it.done } ?: return@putSession s
            msgCards[cardIndex] = card.copy(done = true, answer = answer)
            s.copy(messages = s.messages.toMutableList().apply { set(msgIndex, msg.copy(cards = msgCards)) })
        }
    }

    /** 内置 + 自定义成员的当下快照。 */
    private val agentList: List<Agent>
        get() = BuiltinAgents + _customAgents.value

    /**
     * Returns null when no built-in or custom agent has the id.
     */
    private fun definitionOf(agentId: String): AgentDefinition? {
        // A built-in wins over a custom agent with the same id. A custom agent's prompt is read on
        // each call, and DefaultCustomPrompt is used when none is stored.
        builtinDefinitions[agentId]?.let { return it }
        // A new definition is built on each call, so changes to the custom agent apply on its next
        // use.
        val c = _customAgents.value.find { it.id == agentId } ?: return null
        return CustomAgentDefinition(
            c.id,
            { prefsStore.readAgentPromptOrNull(c.id) ?: DefaultCustomPrompt },
            c.tools,
        )
    }

    // ----- 跟 AI 聊 -----

    /**
     * 给会话换成员——按下标取，取不到就不动。
     */
    fun setSessionAgent(bookId: String, sessionId: String, agentIndex: Int) {
        // An index outside the agent list leaves the session unchanged.
        val agent = agentList.getOrNull(agentIndex) ?: return
        putSession(sessionId) { it.copy(agentId = agent.id, agentIndex = agentIndex) }
    }

    /**
     * 改会话名——去掉首尾空白后为空就不改。
     */
    fun renameSession(bookId: String, sessionId: String, title: String) {
        // Titles are trimmed before storing.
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
        // deletedAt and keeps the record, and the returned title is the one read before the update.
        val session = sessionById(sessionId)?.takeIf { it.alive } ?: return null
        // The title returned was read before this update.
        putSession(sessionId) { it.copy(deletedAt = System.currentTimeMillis()) }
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
        // An unknown book does nothing.
        val old = bookOrNull(bookId) ?: return
        val new = when (key) {
            is TextKey.Chapter -> old.copy(
                volumes = old.volumes.map { v ->
                    if (v.chaptersRaw.none { it.id == key.id }) v
                    else v.copy(chaptersRaw = v.chaptersRaw.map {
                        // Chapters keep their paragraphs as a list; saving a chapter also makes it
                        // the book's last chapter.
                        if (it.id == key.id) it.copy(text = paragraphs) else it
                    })
                },
                lastChapterId = key.id,
            )
            is TextKey.Doc -> old.copy(docsRaw = old.docsRaw.map {
                // Docs store one string, so the paragraphs are joined with newlines.
                if (it.id == key.id) it.copy(body = paragraphs.joinToString("\n")) else it
            })
        }
        // noted records the word change against the book before the edit.
        updateBook(new.noted(old))
    }

    /** 记一笔字数流水；updatedAt 没动就补成当下。 */
    private fun Book.noted(old: Book): Book {
        // Records the difference in words: a book going from 1200 to 1350 words records 150.
        val b = noteEdit(words - old.words)
        // updatedAt is bumped only when the edit left it as it was.
        return if (b.updatedAt != old.updatedAt) b else b.copy(updatedAt = System.currentTimeMillis())
    }

    // ----- 跟 AI 聊：选区上下文 -----

    /**
     * 存会话的"这轮带哪些"。
     */
    fun setSessionContext(bookId: String, sessionId: String, keys: List<String>) {
        // Stores the keys as given, without checking that they exist.
        putSession(sessionId) { it.copy(contextKeys = keys) }
    }

    // ----- AI 采集上下文 -----

    /**
     * 让中转 AI 自动采集上下文。
     *
     * 异步回 [onResult]（null = 失败，附原因）。
     */
    fun aiPickContext(bookId: String, need: String, onResult: (List<TextKey>?, String?) -> Unit) {
        // Both failures report through onResult on the calling thread, before any work is
        // launched.
        val book = bookOrNull(bookId) ?: run {
            onResult(null, "这本书不在了")
            return
        }
        val relay = _aiRelay.value
        if (!relay.configured || relay.model.isBlank()) {
            onResult(null, "先去「工作室管理 → 接入」配好中转站")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The relay read above is passed on, so a later channel change does not affect this
            // request.
            pickAiContext(book, need, relay, this@AppViewModel, onResult)
        }
    }


    // ----- 偏好（设 → 阅读偏好） -----

    /**
     * 设偏好——存内存 + 落盘。
     */
    fun setPrefs(prefs: ReadingPrefs) {
        // The flow changes first, then preferences are written.
        _prefs.value = prefs
        prefsStore.write(prefs)
    }

    /**
     * 外观档——存内存 + 落盘；
     *
     * 编辑器底图、背景图换掉或去掉时，删旧图。
     */
    fun setAppearance(a: AppearancePrefs) {
        // A glass surface picked without the right member kind is saved as solid instead.
        val old = _appearance.value
        // 没资格用玻璃面就退回实色
        val appearance = if (a.surface == SurfacePick.GLASS && !canUseGlass()) a.copy(surface = SurfacePick.SOLID) else a

        _appearance.value = appearance
        prefsStore.writeAppearance(appearance)
        val ctx = getApplication<Application>()
        // Images are removed only when the stored uri changed, so re-saving the same settings
        // keeps them.
        if (old.editorImageUri != appearance.editorImageUri) ImageStore.remove(ctx, old.editorImageUri)
        if (old.backdropUri != appearance.backdropUri) ImageStore.remove(ctx, old.backdropUri)
    }

    /** 是否是联创——memberKind 为 founder 才能用玻璃面。 */
    fun canUseGlass(): Boolean =
        (_profile.value.memberKind.trim() == GLASS_OWNER)

    /** 降级——存着玻璃面却没资格时退回实色并落盘，不经 [setAppearance]。 */
    private fun applyAppearanceGate() {
        // Writes straight to the flow and preferences; calling setAppearance here would also
        // remove images.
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
        // Names are trimmed with a fallback, and member ids lose blanks and duplicates.
        val g2 = g.copy(
            name = g.name.trim().ifBlank { "未名工作群" },
            memberIds = g.memberIds.filter { it.isNotBlank() }.distinct())
        // A replaced group moves to the end of the list.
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
        // Sessions survive: only their group link is cleared.
        _groups.value = _groups.value.filterNot { it.id == id }
        prefsStore.writeWorkGroups(_groups.value)
        // Writes _books directly because several books may change at once; the scheduleSave at the
        // end covers them.
        _books.value = _books.value.map { book ->
            if (book.sessionsRaw.none { it.groupId == id }) book
            else book.copy(sessionsRaw = book.sessionsRaw.map {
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
        // The name is cleaned by saveGroup; the id is "g" plus the current milliseconds.
        val g = WorkGroup("g" + System.currentTimeMillis(), name, memberIds)
        saveGroup(g)
        return g.id
    }

    /**
     * 按 id 取成员（内置 + 自定义），取不到回 null。
     */
    fun agentByIdNow(id: String): Agent? = agentList.agentById(id)

    /**
     * 按 id 找成员下标。
     */
    fun indexOfAgentNow(id: String): Int = agentList.indexOfAgent(id)

    /**
     * An index outside the list passes null, which setAgentId ignores.
     */
    fun setAgentIndex(index: Int) {
        val pick = agentList.getOrNull(index)
        setAgentId(pick?.id)
    }

    /**
     * 设当前成员——传 id，在册才往里，并落盘。
     */
    fun setAgentId(id: String?) {
        // Ids that match no agent are ignored, so the selection always names a known agent.
        if (id == null) return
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
        // The name and duty are trimmed; a blank prompt becomes DefaultCustomPrompt.
        val safeName = name.trim()
        val safeDuty = duty.trim()
        val safePrompt = prompt.trim().ifBlank { DefaultCustomPrompt }
        // A blank name returns before anything is written. The prompt falls back to
        // DefaultCustomPrompt, and tools outside ToolPool.names are dropped.
        if (safeName.isEmpty()) return null
        // The id is "u" plus the current milliseconds.
        val id = "u" + System.currentTimeMillis()
        val c = Agent(
            id = id,
            name = safeName,
            duty = safeDuty.ifBlank { "自定义成员" },
            tools = tools.filter { it in ToolPool.names },
            custom = true,
        )
        // The prompt is stored before the agent is listed, so the agent's definition finds it from
        // its first use.
        prefsStore.writeAgentPrompt(id, safePrompt)
        _customAgents.value = _customAgents.value + c
        prefsStore.writeCustomAgents(_customAgents.value)
        return id
    }

    /**
     * 删一自定义成员；正选着它时，换到第一位就绪的内置成员。
     */
    fun removeAgent(id: String): Boolean {
        // Only custom agents can be removed; built-in ids return false.
        val c = _customAgents.value.find { it.id == id } ?: return false
        _customAgents.value = _customAgents.value.filterNot { it.id == id }
        prefsStore.writeCustomAgents(_customAgents.value)
        prefsStore.removeAgentPrompt(c.id)
        // When no built-in is ready, setAgentId receives null and the selection is left as it was.
        if (_agentId.value == id) setAgentId(BuiltinAgents.firstOrNull { definitionOf(it.id)?.ready() == true }?.id)
        return true
    }

    internal fun toolCatalog(): List<ToolPool.Entry> = ToolPool.entries

    /**
     * A blank cache, a parse failure, an unusable notice or one already dismissed all give null.
     */
    private fun readCachedNotice(): Notice? = runCatching {
        val raw = prefsStore.readNoticeJson()
        if (raw.isBlank()) return@runCatching null
        // Parsed with its own lenient Json so unknown fields are ignored.
        Json { ignoreUnknownKeys = true }.decodeFromString(Notice.serializer(), raw)
            .takeIf { it.usable }
            ?.takeIf { prefsStore.readNoticeDismissed() != it.id }
    }.getOrNull()

    /** 拉取远程公告并写入本地缓存；没拉到就什么都不做。 */
    fun refreshNotice() {
        // A failed fetch leaves both the cache and the shown notice as they were.
        viewModelScope.launch(Dispatchers.IO) {
            val fresh = NoticeClient.fetch() ?: return@launch
            prefsStore.writeNoticeJson(Json.encodeToString(Notice.serializer(), fresh))
            withContext(Dispatchers.Main) { applyFreshNotice(fresh) }
        }
    }

    /**
     * The dismissal is stored, so readCachedNotice skips this id at the next start.
     */
    fun dismissNotice(id: String) {
        prefsStore.writeNoticeDismissed(id)
        if (_notice.value?.id == id) _notice.value = null
    }

    // ─── AI 通道 ──────────────────────────────────────────────
    // 默认通道每种 kind 一条（闲聊 / 工作室 / 生图 / 嵌入），互相独立。

    /** 按能力取默认通道；没设过就取第一条同 kind。 */
    fun defaultChannel(kind: AiChannelKind): AiChannel? {
        // The saved default wins when it still exists; otherwise the first channel of that kind,
        // or null when there is none.
        val list = _channels.value.filter { it.kindOf == kind }
        val savedId = prefsStore.readDefaultChannel(kind)
        return list.firstOrNull { it.id == savedId && it.kindOf == kind }
            ?: list.firstOrNull()
    }

    /**
     * Built-in channels use the signed-in access token as their key and the cloud chat URL when
     * their address is blank.
     */
    private fun relayOf(ch: AiChannel?): AiRelay = when {
        ch == null -> AiRelay()
        ch.builtin -> AiRelay(
            baseUrl = ch.baseUrl.ifBlank { CloudApi.chatUrl },
            apiKey = _account.value?.access ?: "",
            model = ch.model,
            models = ch.models,
        )
        else -> AiRelay(ch.baseUrl, ch.apiKey, ch.model, ch.models)
    }

    /** 把闲聊用的转站同步到文字默认通道。 */
    internal fun syncActiveChannel() {
        // The relay always follows the default text channel, with no relay settings when none
        // exists.
        _aiRelay.value = relayOf(defaultChannel(AiChannelKind.TEXT))
    }

    /** 默认指向的通道不存在 / 没配齐，就改指向第一条配齐的。 */
    internal fun repairDefaults() {
        // Checks each kind separately and syncs only if a default changed.
        var changed = false
        AiChannelKind.entries.forEach { kind ->
            val all = _channels.value.filter { it.kindOf == kind }
            if (all.isEmpty()) return@forEach
            val cur = all.firstOrNull { it.id == prefsStore.readDefaultChannel(kind) }
            if (cur == null || !cur.configured) {
                // When no channel of the kind is configured, the default is left as it was.
                val better = all.firstOrNull { it.configured } ?: return@forEach
                prefsStore.writeDefaultChannel(kind, better.id)
                changed = true
            }
        }
        if (changed) syncActiveChannel()
    }

    /**
     * Read through preferences on each call, never cached here.
     */
    fun readChatPrompt(): String = prefsStore.readChatPrompt()

    fun readAgentPrompt(agentId: String): String = prefsStore.readAgentPrompt(agentId)

    private fun readAgentPromptOrNull(agentId: String): String? = prefsStore.readAgentPromptOrNull(agentId)

    /**
     * Unknown ids report false.
     */
    fun isAgentConnected(agentId: String): Boolean {
        val definition = definitionOf(agentId)
        return definition != null && definition.ready()
    }

    /**
     * Unknown ids report an empty list.
     */
    fun agentTools(agentId: String): List<String> = definitionOf(agentId)?.toolNames ?: emptyList()

    /**
     * The length check uses the trimmed text, while the request receives the raw text.
     */
    fun optimizePrompt(raw: String, hint: String, onResult: (List<String>?, String?) -> Unit) {
        val current = _aiRelay.value
        if (!current.configured || current.model.isBlank()) {
            onResult(null, "先去「工作室管理 → 接入」配好中转站")
            return
        }
        val userText = raw.trim()
        if (userText.length < 2) {
            onResult(null, "先打一句你想让 AI 做什么")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // The relay captured above is used even if channels change during the request.
            optimizePrompt(current, raw, hint, onResult)
        }
    }

    fun readBackupEmail(): String = prefsStore.readBackupEmail()

    fun saveBackupEmail(email: String) { prefsStore.writeBackupEmail(email) }

    /**
     * The chat prompt is stored under the agent id "chat" through saveAgentPrompt.
     */
    fun saveChatPrompt(text: String) {
        saveAgentPrompt("chat", text)
    }

    /** 工作室 agent 提示词 */
    fun saveAgentPrompt(agentId: String, text: String) {
        // Text that trims to empty is not written, so an existing prompt stays.
        val clean = text.trim()
        if (clean.isEmpty()) return
        prefsStore.writeAgentPrompt(agentId, clean)
    }

    /** 保存当前转站的地址 / key，不动模型名。 */
    fun saveRelay(baseUrl: String, apiKey: String) {
        // Trims both values and keeps the model name from the current relay.
        _aiRelay.value = _aiRelay.value.copy(baseUrl = baseUrl.trim(), apiKey = apiKey.trim())
        prefsStore.writeAiRelay(_aiRelay.value)
    }

    // ─── 渠道的模型清单 ────────────────────────────────────────

    /** 读模型清单：builtin 走账号凭证，其他走填的地址 + key。 */
    fun fetchChannelModels(
        channel: AiChannel,
        baseUrl: String,
        apiKey: String,
        onResult: (List<String>?, String?) -> Unit,
    ) {
        // Built-in channels list models with the account token, so a signed-out user gets an
        // error.
        if (channel.builtin) {
            if (_account.value == null) {
                onResult(null, "先在「我的」里登录，云端通道用的是登录凭证")
                return
            }
            viewModelScope.launch(Dispatchers.IO) {
                // Renews first; the token is read afterwards so the request uses the renewed one.
                ensureFreshAccess()
                val token = _account.value?.access ?: ""
                val result = runCatching { CloudApi.models(token) }
                // The result goes back on the main thread, with upsertChannel for storing a chosen
                // model.
                withContext(Dispatchers.Main) { handleFetchedChannelModels(result, channel, onResult, ::upsertChannel) }
            }
            return
        }
        val url = baseUrl.trim()
        val key = apiKey.trim()
        // Third-party channels need both address and key; whitespace alone counts as missing.
        if (url.isEmpty() || key.isEmpty()) {
            onResult(null, "地址和 Key 都要填")
            return
        }
        viewModelScope.launch(Dispatchers.IO) { fetchChannelModels(url, key, channel, onResult) }
    }

    fun addChannel(kind: AiChannelKind, baseUrl: String = "", model: String = "", name: String = ""): AiChannel {
        // The id is "c" plus the current milliseconds in base 36; the name falls back to a label
        // for the kind.
        val ch = AiChannel(
            id = "c${System.currentTimeMillis().toString(36)}",
            name = name.ifBlank { when (kind) {
                AiChannelKind.TEXT -> "新通道"
                AiChannelKind.IMAGE -> "生图通道"
                AiChannelKind.AUDIO -> "音频通道"
                AiChannelKind.EMBEDDING -> "嵌入通道"
            } },
            kind = kind.id,
            baseUrl = baseUrl,
            model = model,
        )
        upsertChannel(ch)
        // The first channel of a kind becomes its default.
        if (prefsStore.readDefaultChannel(kind).isBlank()) {
            prefsStore.writeDefaultChannel(kind, ch.id)
            syncActiveChannel()
        }
        return ch
    }

    /**
     * The pending debounced save; scheduleSave and flushNow cancel it before starting another.
     */
    private var saveJob: Job? = null

    // ── AI 渠道（内置 + 第三方，统一一份）──────────────────────────────────────
    // 事实源是这一份全量列表 + 按能力的默认表。

    /**
     * 加一个内置（乐子云端）渠道。该能力还没有默认渠道时顺手设为默认；
     * [model] 为空则后台从云端模型列表里自动挑一个。
     */
    fun addBuiltinChannel(kind: AiChannelKind, model: String): AiChannel {
        // The id is "c_builtin_" plus the current milliseconds in base 36, and the address is the
        // cloud chat URL with no key of its own.
        val channel = AiChannel(
            "c_builtin_" + System.currentTimeMillis().toString(36),
            if (kind == AiChannelKind.TEXT) "乐子云端" else "乐子云端 · ${kind.label}",
            kind.id,
            CloudApi.chatUrl,
            "",
            model,
            builtin = true,
        )
        upsertChannel(channel)
        if (prefsStore.readDefaultChannel(kind).isBlank()) {
            prefsStore.writeDefaultChannel(kind, channel.id)
            syncActiveChannel()
        }
        // With no model given, one is chosen in the background once models can be listed.
        if (model.isBlank()) autoPickModel(channel)
        return channel
    }

    /** 拉云端模型列表，只留与渠道能力相符（或未标能力）的，按偏好挑一个写回渠道。未登录则什么都不做。 */
    private fun autoPickModel(ch: AiChannel) {
        // Does nothing when not signed in or when the cloud returns no usable models.
        viewModelScope.launch(Dispatchers.IO) {
            ensureFreshAccess()
            val access = _account.value?.access.orEmpty()
            if (access.isBlank()) return@launch
            val result = runCatching { CloudApi.models(access) }.getOrNull()
            val models = if (result is CloudApi.Result.Ok) result.value else emptyList()
            // Models with a blank kind count for every channel kind.
            val ids = models.filter { it.kind.isBlank() || it.kind == ch.kind }.map { it.id }
            if (ids.isEmpty()) return@launch
            // ModelPreference picks among the ids for the channel's kind; the main thread then
            // writes the result.
            val picked = ModelPreference.pick(ch.kindOf, ids)
            withContext(Dispatchers.Main) {
                applyAutoPickModel(picked, ids, ch)
            }
        }
    }

    /** 加 / 改一个渠道，落盘，并把 currentChannel 同步到最新。 */
    fun upsertChannel(ch: AiChannel) {
        // A matching id is replaced in place; otherwise the channel is appended.
        val list = _channels.value.toMutableList()
        val i = list.indexOfFirst { it.id == ch.id }
        if (i >= 0) list[i] = ch else list.add(ch)
        _channels.value = list
        prefsStore.writeChannels(list)
        syncActiveChannel()
    }

    /** 删一个渠道；若它是某能力的默认，默认顺延给该能力剩下的第一个（没了就置空）。 */
    fun removeChannel(id: String) {
        // Unknown ids do nothing.
        val ch = _channels.value.firstOrNull { it.id == id } ?: return
        val list = _channels.value.filter { it.id != id }
        _channels.value = list
        prefsStore.writeChannels(list)
        if (prefsStore.readDefaultChannel(ch.kindOf) == id) {
            // The default passes to the first remaining channel of the same kind, or becomes
            // empty.
            prefsStore.writeDefaultChannel(ch.kindOf, list.firstOrNull { it.kindOf == ch.kindOf }?.id.orEmpty())
        }
        syncActiveChannel()
    }

    /** 把某渠道设为某能力的全局默认。 */
    fun setDefaultChannel(kind: AiChannelKind, id: String) {
        // The id is not checked; defaultChannel falls back to the first channel of the kind if it
        // matches nothing.
        prefsStore.writeDefaultChannel(kind, id)
        syncActiveChannel()
    }

    // ── App 自更新 ──────────────────────────────────────────────────────────────
    // 两步走：check 只拿版本、不下包；用户点一下才 downloadUpdate。

    /** 当前安装的版本（versionCode, versionName）。 */
    fun localVersion(): Pair<Int, String> = Updater.installed(getApplication<Application>())

    /**
     * 查一次更新。[silent] = 开机静默查：只在确有新版时亮横幅，查不到/同版本一律吞掉。
     * 手动查则把结果都亮出来。
     */
    fun checkUpdate(silent: Boolean) {
        // Ignored while a check or download is running, so a second tap starts nothing.
        if (_update.value is UpdateState.Checking || _update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Checking
        viewModelScope.launch(Dispatchers.IO) {
            // The installed version is read on IO before the remote fetch.
            val (localCode, localName) = Updater.installed(getApplication<Application>())
            val result = runCatching { UpdateClient.fetch() }
            withContext(Dispatchers.Main) {
                // A newer remote version is always shown; with nothing newer, a silent check goes
                // back to Idle while a manual one reports UpToDate.
                _update.value = result.fold(
                    onSuccess = { remote ->
                        val newer = Updater.isNewer(remote.code, remote.name)
                        when {
                            newer -> UpdateState.Available(remote)
                            silent -> UpdateState.Idle
                            else -> UpdateState.UpToDate(localName)
                        }
                    },
                    // 静默模式把失败吞掉：后台探测离线很正常。
                    onFailure = { if (silent) UpdateState.Idle else UpdateState.Failed(it.message ?: "查询失败") },
                )
            }
        }
    }

    /**
     * 下载 APP 包。cacheDir/updates 里只保留本次这一份，其它旧包一并删掉。
     */
    fun downloadUpdate(remote: RemoteVersion) {
        // Only one download at a time.
        if (_update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Downloading(0L, remote.size)
        viewModelScope.launch(Dispatchers.IO) {
            val dir = File(getApplication<Application>().cacheDir, "updates")
            // 按版本名命名，版本名为空则用版本号。
            val keep = File(dir, "lezi-${remote.name.ifBlank { remote.code.toString() }}.apk")
            // Other packages in the directory are deleted before downloading, so only this
            // version's file remains.
            val result = runCatching {
                // 先清旧（其它文件名的包）。
                dir.listFiles()?.forEach { if (it.absolutePath != keep.absolutePath) it.delete() }
                // 服务端没给 urls 就只用 url 这一个地址。
                UpdateClient.download(remote.urls.ifEmpty { listOf(remote.url) }, keep) { got, total ->
                    _update.value = UpdateState.Downloading(got, total)
                }
                // 包校验：服务端给了 MD5 才验。对不上就删掉，报成错让用户重试。
                if (remote.md5.isNotBlank() && !Updater.md5Of(keep).equals(remote.md5, ignoreCase = true)) {
                    // A mismatched package is deleted and the failure is reported as a retry
                    // message.
                    keep.delete()
                    throw IllegalStateException("包校验不通过 —— 可能没下完整，再点一次")
                }
                keep
            }
            withContext(Dispatchers.Main) {
                // Success carries the file and the version it was built for.
                _update.value = result.fold(
                    onSuccess = { UpdateState.Ready(it, remote) },
                    onFailure = { UpdateState.Failed(it.message ?: "下载失败") },
                )
            }
        }
    }

    /** 关掉横幅；下载中不允许关。 */
    fun resetUpdate() {
        // A running download cannot be dismissed.
        if (_update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Idle
    }

    // ── 持久化（防抖合一笔）─────────────────────────────────────────────────────

    private fun scheduleSave() {
        // Each call cancels the pending save: three edits 100 ms apart produce a single flush 400
        // ms after the last.
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(SAVE_DEBOUNCE_MS)
            flush()
        }
    }

    /** 立即落盘：取消待跑的延迟保存，马上起一次 flush。 */
    fun flushNow() {
        // Cancels the pending save and flushes now, which import and restore use to write their
        // changes at once.
        saveJob?.cancel()
        saveJob = null
        viewModelScope.launch { flush() }
    }

    /**
     * saveLock keeps two flushes from writing at the same time.
     */
    private suspend fun flush() {
        saveLock.withLock {
            // After a failed startup read nothing is written; the message tells the user the
            // change was not saved.
            if (loadFailed) {
                _problem.value = "本地数据没读出来，这次改动没有保存（重启应用再试）"
                return
            }
            // Flattens all books, trashed ones included, and the library into row lists.
            val rows = flatten(_books.value, _lib.value)
            // replaceAll rewrites the tables from the rows, with the loose sessions as their own
            // rows.
            runCatching {
                dao.replaceAll(
                    rows.books,
                    rows.volumes,
                    rows.chapters,
                    rows.docs,
                    rows.lib,
                    _loose.value.map { it.toLooseEntity() },
                )
            }.onSuccess {
                // A successful save clears any earlier save error.
                _problem.value = null
            }.onFailure { e ->
                // A save cancelled by a newer one is no failure: the cancellation goes on up.
                if (e is CancellationException) throw e
                _problem.value = "保存失败：" + e.message
                Log.e("LeziNovel", "落盘失败", e)
            }
        }
    }

    /**
     * Includes trashed books, custom agents, usage, loose sessions and the library, but no
     * settings.
     */
    fun backupJson(): String =
        json.encodeToString(
            com.daltedex.novel.data.Backup.serializer(),
            com.daltedex.novel.data.Backup(
                books = _books.value,
                agents = _customAgents.value,
                usage = _usageDays.value,
                exportedAt = stamp(),
                looseSessions = _loose.value,
                lib = _lib.value,
            ),
        )


    /** 导入时：库里还没有的 agent 并入（跳过空 id、已有 id 与内置 id）。 */
    private fun applyAgentsFrom(incoming: List<Agent>) {
        // Nothing imported means nothing to store.
        if (incoming.isEmpty()) return
        val have = _customAgents.value
        val haveIds = have.map { it.id }.toSet()
        val adds = incoming.filter { t ->
            t.id.isNotBlank() && t.id !in haveIds &&
                com.daltedex.novel.data.BuiltinAgents.none { it.id == t.id }
        }.map { it.copy(custom = true) }
        val merged = have + adds
        // Preferences are written only when something was added.
        if (merged.size != have.size) {
            _customAgents.value = merged
            prefsStore.writeCustomAgents(merged)
        }
    }

    // ═══ 备份加密 ═══

    /** 备份口令/问题。 */
    fun backupSecret(): com.daltedex.novel.data.BackupVault.Secret = prefsStore.readBackupSecret()
    /**
     * Stores the secret in preferences as given.
     */
    fun writeBackupSecret(secret: com.daltedex.novel.data.BackupVault.Secret) {
        prefsStore.writeBackupSecret(secret)
    }

    // ═══ 本机快照 ═══

    fun loadSnapshots(): List<com.daltedex.novel.data.SnapshotStore.Meta> = snapshots.list()
    /** 起一份快照；失败只记日志。 */
    fun createSnapshot(source: com.daltedex.novel.data.SnapshotStore.Source) {
        // Any failure is logged and swallowed, so callers go on either way.
        try { snapshots.create(backupJson(), source) }
        catch (e: Throwable) { Log.w("LeziNovel", "快照失败", e) }
    }

    fun deleteSnapshot(meta: com.daltedex.novel.data.SnapshotStore.Meta) {
        snapshots.delete(meta)
    }
    /**
     * 从快照恢复：读不出或解析失败返回 false。恢复前先起一份 BEFORE_RESTORE，
     * 再替换书/零散会话/库条目、并入 agent，最后立即落盘。
     */
    fun restoreSnapshot(meta: com.daltedex.novel.data.SnapshotStore.Meta): Boolean {
        // An unreadable snapshot or bad JSON returns false before anything changes.
        val raw = runCatching { snapshots.read(meta) }.getOrNull() ?: return false
        val envelope = runCatching {
            json.decodeFromString(com.daltedex.novel.data.Backup.serializer(), raw)
        }.getOrNull() ?: return false
        // 防误操作：覆盖当前数据前，先落一份回滚点
        createSnapshot(com.daltedex.novel.data.SnapshotStore.Source.BEFORE_RESTORE)
        // 每本书先升级，再补齐大纲
        _books.value = envelope.books.map {
            // upgraded brings each book to the current shape before ensureOutline adds a missing
            // outline root.
            it.upgraded().ensureOutline()
        }
        _loose.value = envelope.looseSessions
        _lib.value = envelope.lib
        applyAgentsFrom(envelope.agents)
        // Written at once instead of waiting for the debounce.
        flushNow()
        return true
    }

    /**
     * 导入预处理：加密文件→返回锁定态（带口令问题）；
     * 明文→预检通过才原样交还，否则返回失败原因。这里不落库。
     */
    fun prepareImport(bytes: ByteArray): ImportPrepare {
        // Encrypted files return the header's question, which is null when the header cannot be
        // read.
        if (com.daltedex.novel.data.BackupVault.isEncrypted(bytes)) {
            val h = com.daltedex.novel.data.BackupVault.header(bytes)
            return ImportPrepare.Locked(h?.question)
        }
        val text = runCatching { bytes.toString(Charsets.UTF_8) }.getOrNull()
            ?: return ImportPrepare.Failed("读取失败：文件打不开")
        // 明文也在这里预检：坏包直接失败，别等用户点「确认导入」才知道不让导
        val check = previewImport(text)
        // Plain text must pass previewImport before it is handed back.
        return if (check.ok) ImportPrepare.Plain(text) else ImportPrepare.Failed(check.reason)
    }

    /**
     * A wrong secret or a decrypt failure gives null.
     */
    fun unlockImport(bytes: ByteArray, secret: String): String? =
        runCatching { com.daltedex.novel.data.BackupVault.decrypt(bytes, secret) }.getOrNull()

    /** 统一 exporter：JSON 为整库备份（含设置），MARKDOWN/TEXT 按 scope 拼接活跃书。 */
    fun exportAll(scope: ExportScope, fmt: ExportFormat): String = when (fmt) {
        // Full backup including trashed books, plus appearance, reading settings and the current
        // agent.
        ExportFormat.JSON -> {
            json.encodeToString(
                com.daltedex.novel.data.Backup.serializer(),
                com.daltedex.novel.data.Backup(
                    books = _books.value,
                    agents = _customAgents.value,
                    usage = _usageDays.value,
                    exportedAt = stamp(),
                    looseSessions = _loose.value,
                    lib = _lib.value,
                    settings = com.daltedex.novel.data.BackupSettings(
                        themeMode = _appearance.value.mode.name,
                        accent = _appearance.value.accent.name,
                        ink = _appearance.value.ink.name,
                        editorPaper = _appearance.value.editorPaper.name,
                        editorStyle = _appearance.value.style.name,
                        editorMargin = _appearance.value.margin.name,
                        paperOpacity = _appearance.value.paperOpacity,
                        editorImageDim = _appearance.value.editorImageDim,
                        editorImageBlur = _appearance.value.editorImageBlur,
                        editorImageFeather = _appearance.value.editorImageFeather,
                        backdropDim = _appearance.value.backdropDim,
                        backdropBlur = _appearance.value.backdropBlur,
                        backdropFeather = _appearance.value.backdropFeather,
                        layout = _appearance.value.layout.name,
                        surface = _appearance.value.surface.name,
                        glassAlpha = _appearance.value.glassAlpha,
                        bodyFont = _prefs.value.font.name,
                        readerScale = _prefs.value.scale.name,
                        lineSpacing = _prefs.value.spacing.name,
                        focusMode = _prefs.value.focusMode,
                        agentId = _agentId.value,
                        agentIndex = maxOf(indexOfAgentNow(_agentId.value), 0),
                    ),
                ),
            )
        }
        // Unlike JSON, text exports use the visible shelf, so trashed books are left out.
        ExportFormat.MARKDOWN -> books.value.joinToString("\n\n---\n\n") { it.markdown(scope) }
        // Books are separated by blank lines around a row of 20 dashes.
        ExportFormat.TEXT -> books.value.joinToString("\n\n" + "—".repeat(20) + "\n\n") {
            it.plainText(scope)
        }
    }

    /** 单书导出：按 id 找书，找不到=null。 */
    fun exportBook(id: String, scope: ExportScope, fmt: ExportFormat): String? {
        // Looked up through bookOrNull, so a trashed book can still be exported.
        val b = bookOrNull(id) ?: return null
        return when (fmt) {
            ExportFormat.JSON -> json.encodeToString(
                com.daltedex.novel.data.Backup.serializer(),
                com.daltedex.novel.data.Backup(exportedAt = stamp(), books = listOf(b)),
            )
            ExportFormat.MARKDOWN -> b.markdown(scope)
            ExportFormat.TEXT -> b.plainText(scope)
        }
    }

    /** exportItem：把单条导出成 Markdown / 纯文本；JSON 返回 null。 */
    fun exportItem(bookId: String, key: TextKey, fmt: ExportFormat): String? {
        // An unknown book gives null for every format.
        val b = _books.value.find { it.id == bookId } ?: return null
        return when (fmt) {
            ExportFormat.JSON     -> null // 单条不出 JSON
            ExportFormat.MARKDOWN -> b.itemMarkdown(key)
            ExportFormat.TEXT     -> b.itemPlainText(key)
        }
    }

    /** previewImport：读备份文件、版本闸、报「N 部作品」――不改任何数据（供确认弹窗用）。 */
    fun previewImport(text: String): ImportPreview = runCatching {
        // Only reads; the version check refuses anything above 17, and an empty book list is
        // refused too.
        val b = json.decodeFromString<Backup>(text)
        when {
            b.v > 17 -> ImportPreview(false, "这份备份是 v${b.v} 导出的，比当前版本（v17）新，读不了")
            b.books.isEmpty() -> ImportPreview(false, "这份备份里一部作品都没有")
            else -> ImportPreview(true, books = b.books.size, lib = b.lib.size)
        }
    }.getOrElse { ImportPreview(false, "不是有效的备份文件（${it.message}）") }

    /** 按枚举名逐项取回偏好（未知名退回默认，不抛）。 */
    private fun restoreSettings(s: BackupSettings) {
        // Unknown enum names fall back to the given default instead of throwing.
        fun <T : Enum<T>> pick(name: String, entries: List<T>, d: T): T =
            entries.find { it.name == name } ?: d

        // Values are clamped to valid ranges, paper opacity 0.55 to 1 and glass 0.30 to 0.94, and
        // setAppearance still downgrades glass without the right member kind.
        setAppearance(_appearance.value.copy(
            mode = pick(s.themeMode, ThemeMode.entries, ThemeMode.default),
            accent = pick(s.accent, AccentPick.entries, AccentPick.default),
            ink = pick(s.ink, InkPick.entries, InkPick.default),
            editorPaper = pick(s.editorPaper, EditorPaper.entries, EditorPaper.default),
            style = pick(s.editorStyle, EditorStyle.entries, EditorStyle.default),
            margin = pick(s.editorMargin, EditorMargin.entries, EditorMargin.default),
            paperOpacity = s.paperOpacity.coerceIn(0.55f, 1f),
            editorImageDim = s.editorImageDim.coerceIn(0f, 1f),
            editorImageBlur = s.editorImageBlur.coerceIn(0f, 1f),
            editorImageFeather = s.editorImageFeather.coerceIn(0f, 1f),
            backdropDim = s.backdropDim.coerceIn(0f, 1f),
            backdropBlur = s.backdropBlur.coerceIn(0f, 1f),
            backdropFeather = s.backdropFeather.coerceIn(0f, 1f),
            layout = pick(s.layout, LayoutMode.entries, LayoutMode.default),
            surface = pick(s.surface, SurfacePick.entries, SurfacePick.default),
            glassAlpha = s.glassAlpha.coerceIn(0.30f, 0.94f),
        ))
        setPrefs(_prefs.value.copy(
            font = pick(s.bodyFont, BodyFont.entries, BodyFont.SYSTEM),
            scale = pick(s.readerScale, ReaderScale.entries, ReaderScale.M),
            spacing = pick(s.lineSpacing, LineSpacing.entries, LineSpacing.STANDARD),
            focusMode = s.focusMode,
        ))
        // Older backups with no agent id fall back to legacyAgentId of the stored index.
        setAgentId(s.agentId.ifBlank { legacyAgentId(s.agentIndex) })
    }

    /**
     * 导入一份 JSON 备份。
     * REPLACE=现有作品标记删除后铺上备份（撞 id 的换新身份），并还原零散会话、素材、用量、助手与设置；
     * MERGE=备份作品一律换新 id 合入，素材只带笔记。
     */
    fun importJson(text: String, mode: ImportMode = ImportMode.REPLACE): ImportOutcome {
        // Checks before any change, so a refused backup never takes a snapshot.
        val pv = previewImport(text)
        if (!pv.ok) return ImportOutcome.Failed(pv.reason)
        // 先整库快照一份，导入有误可回滚。
        createSnapshot(SnapshotStore.Source.BEFORE_IMPORT)
        // Decoded again, since previewImport keeps only counts.
        val b = runCatching { json.decodeFromString<Backup>(text) }.getOrNull()
            ?: return ImportOutcome.Failed("不是有效的备份文件")
        // Each book is upgraded and given an outline root before either mode uses it.
        val mergedIn = b.books.map { book -> book.upgraded().ensureOutline() }

        /** 素材在本机是否还有文件：笔记恒真；图/文档要文件都在。 */
        fun portable(item: LibItem): Boolean {
            // Notes always come along; images need every page file and documents their body file
            // on this device.
            val app = getApplication<Application>()
            return when (item.kindOf) {
                LibKind.NOTE -> true
                LibKind.IMAGE -> {
                    val ids = item.meta.pages.ifEmpty { listOf(item.asset) }.filter { it.isNotBlank() }
                    ids.isNotEmpty() && ids.all { LibStore.imageFile(app, item.id, it) != null }
                }
                LibKind.DOC -> item.meta.file.isNotBlank() &&
                    LibStore.bodyFile(app, item.id, item.meta.file) != null
            }
        }

        // Counts library items that were dropped, for the result.
        var skippedLib = 0
        when (mode) {
            ImportMode.REPLACE -> {
                // 现有作品全部标记删除（已删的不动），再铺上备份里的作品。
                val now = System.currentTimeMillis()
                // Current live books are trashed with one shared time; books already trashed keep
                // their time.
                val keep = _books.value.map { b ->
                    if (b.deletedAt == 0L) b.copy(deletedAt = now) else b
                }
                // Ids of all current books, so incoming books that collide can be renumbered.
                val keepIds = keep.mapTo(HashSet()) { it.id }
                val idMap = mutableMapOf<String, String>()
                val incoming = mergedIn.mapIndexed { bi, book ->
                    // 与现有作品撞 id 的换新身份，其余沿用原 id。
                    val nb = if (book.id in keepIds) book.reidentified(now, bi) else book
                    // Maps old book ids to the ids in use, so library items can follow their book.
                    idMap[book.id] = nb.id
                    nb
                }
                // Current books stay in the list, trashed, so the user can restore them.
                _books.value = keep + incoming
                // Loose chats from the backup come back beside the current ones; one whose id is
                // already here stays as it is.
                _loose.value = _loose.value + b.looseSessions.filter { s -> _loose.value.none { it.id == s.id } }
                if (b.lib.isNotEmpty()) {
                    // Items whose files are missing here are dropped and counted.
                    val managed = b.lib.filter { portable(it) } // 只留本机文件仍在的素材
                    skippedLib = b.lib.size - managed.size
                    // When the backup has library items they replace the current library, with
                    // bookIds remapped to renumbered books.
                    _lib.value = managed.map { it.copy(bookId = idMap[it.bookId] ?: it.bookId) } // bookId 跟着换新的作品 id
                }
                // 用量按天并入：同一天以备份为准。
                b.usage.forEach { d -> _usageDays.value = _usageDays.value.filter { old -> old.day != d.day } + d }
                applyAgentsFrom(b.agents)
                // 备份带设置段才还原。
                b.settings?.let { restoreSettings(it) }
            }
            // Every incoming book gets a new id, so existing books are never touched.
            ImportMode.MERGE -> {
                val now = System.currentTimeMillis()
                val idMap = mutableMapOf<String, String>()
                val incoming = mergedIn.mapIndexed { bi, book ->
                    val nb = book.reidentified(now, bi) // 合入=新实体=新 id
                    idMap[book.id] = nb.id
                    nb
                }
                // 只带笔记，图/文档素材丢弃并计数；笔记换新 id 并指向新作品。
                val notes = b.lib.filter { it.kindOf == LibKind.NOTE }
                // Images and documents are skipped and counted; notes get new ids and point at the
                // renumbered book, or no book.
                skippedLib = b.lib.size - notes.size
                val newLib = notes.mapIndexed { bi, lib ->
                    lib.copy(id = "ml$now-$bi", bookId = idMap[lib.bookId] ?: "")
                }
                // Incoming books are added after the current ones.
                _books.value = _books.value + incoming
                if (newLib.isNotEmpty()) _lib.value = _lib.value + newLib
            }
        }
        // Written at once, not after the debounce.
        flushNow() // 立刻落盘
        // Reports the backup's book count, whether it replaced the shelf, and the skipped library
        // items.
        return ImportOutcome.Ok(b.books.size, mode == ImportMode.REPLACE, skippedLib)
    }

    /** 作品换新身份：作品、卷、章、文档都按 m<now>-<bi> 重编 id，文档父指针与大纲指针随之映射。 */
    private fun Book.reidentified(now: Long, bi: Int): Book {
        // With now = 5000 and index 0 the book becomes "m5000-0", its fourth doc "m5000-0-d3", and
        // the third chapter of its second volume "m5000-0-c1-2".
        val nid = "m$now-$bi"
        val docMap = HashMap<String, String>()
        // Doc ids are mapped first so parent links can be rewritten in the second pass.
        docsRaw.forEachIndexed { di, d ->
            docMap[d.id] = nid + "-d" + di
        }
        val chMap = HashMap<String, String>()
        val vols = volumes.mapIndexed { vi, v ->
            val vid = nid + "-v" + vi
            v.copy(id = vid, chaptersRaw = v.chaptersRaw.mapIndexed { ci, c ->
                c.copy(id = (nid + "-c" + vi + "-" + ci).also { chMap[c.id] = it })
            })
        }
        // Parents missing from the map become top level.
        val docsFresh = docsRaw.map { d ->
            d.copy(id = docMap.getValue(d.id), parentId = docMap[d.parentId] ?: "")
        }
        // Sessions are renumbered by position, and an outline or last chapter not found in the
        // maps becomes empty.
        return copy(
            id = nid, volumes = vols, docsRaw = docsFresh,
            outlineId = docMap[outlineId] ?: "",
            sessionsRaw = sessionsRaw.mapIndexed { si, s -> s.copy(id = nid + "-s" + si) },
            lastChapterId = chMap[lastChapterId] ?: "",
        )
    }

    /**
     * Timestamp for export files, in minutes.
     */
    private fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
        .format(Date())

    /** 时刻标签「HH:mm」，给工作群会话起名用。 */
    private fun clockLabel(at: Long): String = SimpleDateFormat("HH:mm", Locale.CHINA)
        .format(Date(at))
    /**
     * [BookEditor] — 给 AI 的「手」。
     *
     * 要害在「写」。写是唯一会改书的动作，所以一律走 ViewModel 已经有的那套方法，
     * **不碰存储层**。
     *
     * 找不到章节时回的是「这里有哪些章」，不是让 AI 猜着写。
     */
    private inner class AgentEditorFor(
        private val bookId: String,
    ) : BookEditor {

        // Reads the book again on each tool call, so edits made between calls are seen.
        private fun currentBook(): Book? = bookOrNull(bookId)

        /** 每次读现编「书名 + 每卷每章标题 + 字数」。 */
        override fun listBook(): String {
            // Book-less chats and empty books get a plain message instead of a list.
            val book = currentBook() ?: return "这场对话还没挂作品。先挂一本，我才读得到、也才改得动。"
            if (book.chapters.isEmpty()) return "《${book.name}》还没有章节。我可以直接写一章给你。"

            return buildString {
                append("《${book.name}》").append(book.wordLabel).append("，")
                append(book.volumes.size).append(" 卷 ")
                append(book.chapters.size).append(" 章\n")
                // Volumes are numbered from 1 by list position.
                book.volumes.forEachIndexed { vi, vol ->
                    append("\n第${vi + 1}卷")
                    if (vol.title.isNotBlank()) append(" · ").append(vol.title)
                    append('\n')
                    // Volumes with no live chapter are listed as empty.
                    val live = vol.chapters.filter { it.alive }
                    if (live.isEmpty()) append("  （空）\n")
                    else live.forEach { ch ->
                        val n = book.chapterOrder(ch.id)
                        append("  · ").append(ch.display(n))
                        append("（").append(ch.words).append(" 字）\n")
                    }
                }
            }.trimEnd()
        }

        /**
         * 一口气写一整章——正文 + 标题。
         * 按标题找得到就**整章重写**；找不到就**新建一章**放到卷末尾。
         * @param target 标题；目标是新章就用它当章名
         * @param paragraphs 正文，一段一个元素
         */
        override fun writeChapter(
            target: String,
            volume: String,
            paragraphs: List<String>,
        ): String {
            // A chapter found by resolveChapter is rewritten whole; otherwise a new chapter is
            // created.
            val book = currentBook() ?: return "这场对话还没挂作品，改不了稿子。"
            val existing = resolveChapter(book, target)

            if (existing != null) {
                // 重写——不是增量追加。找到了就整章替换正文
                saveParagraphs(bookId, TextKey.Chapter(existing.id), paragraphs)
                // Counts non-whitespace characters, so spaces and line breaks are not counted as
                // words.
                val words = paragraphs.sumOf { s -> s.count { !it.isWhitespace() } }
                return "《${existing.display(book.chapterOrder(existing.id))}》已写好：${paragraphs.size} 段，约 $words 字。原来的内容被替换掉了。"
            }

            // 新章——写到指定卷末尾（不填就写到最后一卷）
            val vol = resolveVolume(book, volume)
            // An unknown volume gives an empty id, so addChapter puts the chapter in the last
            // volume.
            val newId = addChapter(bookId, vol?.id.orEmpty(), null)
                ?: return "建不了新章 —— 这本书可能没有卷。先让我建一卷。"
            // 章名改成传过来的 target。
            renameChapter(bookId, newId, target)
            // The new chapter's text replaces the single empty paragraph it started with.
            saveParagraphs(bookId, TextKey.Chapter(newId), paragraphs)
            // The label shows the chapter number when one can be found; otherwise only the title.
            val idx = (currentBook()?.chapterOrder(newId) ?: 0).let { if (it > 0) "第 $it 章 · $target" else target }
            return "新建了《$idx》，${paragraphs.size} 段，写在「${vol?.title ?: "最后一卷"}」末尾。"
        }

        /**
         * 改一章——三种动作，全走 [saveParagraphs]。
         * @param target 要改哪一章
         * @param op     append / insert / replace
         * @param a      append 给整段·insert 给段号·replace 给旧字串
         * @param bTxt   insert 给新内容·replace 给新字串
         */
        override fun editChapter(target: String, op: String, a: String, bTxt: String): String {
            // When the chapter is not found, up to 12 named chapters are listed so the agent can
            // pick a real one.
            val book = currentBook() ?: return "这场对话还没挂作品，改不了稿子。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。现在有：" +
                    book.chapters.filter { it.name.isNotBlank() }
                        .take(12)
                        .joinToString("、") { c -> c.display(book.chapterOrder(c.id)) }

            // Edits a copy of the paragraphs and saves it once at the end.
            val p = ch.text.toMutableList()
            when (op) {
                "append" -> {
                    // A blank append argument returns an error from inside the ifBlank lambda.
                    val add = a.ifBlank { return "append 要给要加的内容。" }
                    // Each line of the appended text becomes its own paragraph.
                    p.addAll(add.split("\n"))
                }
                "insert" -> {
                    // A non-numeric position is refused before anything changes.
                    val at = a.trim().toIntOrNull()
                        ?: return "insert 的第一个参数要是段号（0 表示最前面）。"
                    // Paragraphs go in at index at, clamped to 0..size: 0 puts them first, at = 1
                    // inserts after paragraph 1, at = 9 appends at the end.
                    p.addAll(at.coerceIn(0, p.size), bTxt.split("\n"))
                }
                "replace" -> {
                    // 精确换字——找到第一段包含 a 的段，把它里面的 a 换成 b。
                    var ix = -1
                    // Only the first paragraph containing the text is changed.
                    for (i in p.indices) {
                        if (p[i].contains(a)) { ix = i; break }
                    }
                    if (ix < 0) return "这一章里没有「${a.take(20)}」这段文字，没改。"
                    // A blank replacement removes the whole paragraph, not just the matched text.
                    if (bTxt.isBlank()) p.removeAt(ix)
                    else p[ix] = p[ix].replace(a, bTxt)
                }
                else -> return "不认识的动作「$op」。"
            }

            // Saving also makes this chapter the book's last chapter.
            saveParagraphs(bookId, TextKey.Chapter(ch.id), p)
            // The word count is read from the book after the save.
            val words = currentBook()?.chapters?.firstOrNull { it.id == ch.id }?.words ?: 0
            return "《${ch.display(book.chapterOrder(ch.id))}》改好了，现在 $words 字。"
        }

        /** 把一章挪到指定卷的指定位置（负数 = 末尾）。 */
        override fun moveChapter(target: String, volume: String, position: Int): String {
            // Both the chapter and the volume must resolve before moving.
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            val vol = resolveVolume(book, volume)
                ?: return "书里没有「$volume」这一卷。"
            // A negative position becomes Int.MAX_VALUE, which moveChapterTo places after the last
            // live chapter.
            val ok = moveChapterTo(bookId, ch.id, vol.id, if (position < 0) Int.MAX_VALUE else position)
            if (!ok) return "挪不动 —— 可能这一章本来就不在这本书里。"
            val nm = ch.name.ifBlank { "这一章" }
            val order = currentBook()?.chapterOrder(ch.id) ?: 0
            // Positions are reported from 1, so position 0 reads as the first place.
            val spot = if (position < 0) "卷末" else "第 ${position + 1} 位"
            return "《$nm》挪到「${vol.title}」${spot}了。它现在是全文第 $order 章。"
        }

        /** 改一章的标题（不动正文）。 */
        override fun renameChapter(target: String, name: String): String {
            // Only the title changes; the text stays.
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            val old = ch.name
            // This three-argument call reaches the ViewModel's renameChapter, not this
            // two-argument override.
            renameChapter(bookId, ch.id, name)
            val idx = if (old.isBlank()) "第 ${book.chapterOrder(ch.id)} 章" else old
            return "把「$idx」改名为「$name」了。"
        }

        /** 删一章——进**回收站**，不是真删。 */
        override fun deleteChapter(target: String): String {
            // Soft delete through removeChapter, so the chapter goes to the trash.
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val ch = resolveChapter(book, target)
                ?: return "书里没有「$target」这一章。"
            val idx = ch.display(book.chapterOrder(ch.id))
            if (!removeChapter(bookId, ch.id)) return "删不掉 —— 它可能已经不在了。"
            return "《$idx》删掉了。它在回收站里，随时能还原 —— 我没有真删。"
        }

        /** 只读列出作品的大纲——缩进 + 字数 */
        override fun outlineList(): String {
            // Shows only live docs, indented two spaces per level, with each body's non-whitespace
            // count.
            val book = currentBook() ?: return "这场对话还没挂作品。"
            if (book.docs.isEmpty()) return "大纲设定还是空的。要我先建一条吗？"
            return buildString {
                fun walk(parentId: String, depth: Int) {
                    val kids = book.docs.filter { it.alive && it.parentId == parentId && it.alive }
                    kids.forEach { node ->
                        repeat(depth) { append("  ") }
                        append(if (depth == 0) "· " else "└ ")
                        append(node.title.ifBlank { "（未命名）" })
                        val w = node.body.count { !it.isWhitespace() }
                        if (w > 0) append("（").append(w).append(" 字）")
                        append('\n')
                        walk(node.id, depth + 1)
                    }
                }
                walk("", 0)
            }.trimEnd()
        }

        /**
         * 建一条设定——挂在 [parent] 下面（空着 = 最外层），给 [title] 和 [body]。
         */
        override fun outlineCreate(parent: String, title: String, body: String): String {
            val book = currentBook() ?: return "这场对话还没挂作品。"
            // A blank parent means the top level; a parent that cannot be resolved lists up to ten
            // live titles instead.
            val parentNode = if (parent.isBlank()) null
            else resolveDoc(book, parent)
            if (parent.isNotBlank() && parentNode == null) {
                return "没有「$parent」这个节点。现有：" +
                    book.docs.filter { it.alive }.take(10)
                        .joinToString("、") { it.title }
            }
            // A blank title falls back to a default.
            val newId = addDoc(bookId, parentNode?.id ?: "", title.ifBlank { "新建设定" }, body)
                ?: return "建不了节点。"
            val w = body.count { !it.isWhitespace() }
            return "建好了「${title.ifBlank { "新建设定" }}」" +
                (if (parentNode != null) "，挂在「${parentNode.title}」下面" else "，在最外层") +
                (if (w > 0) "，$w 字。" else "，还是空的。")
        }

        /** 往现存一条设定的正文里写字。传正文整段覆盖。 */
        override fun outlineWrite(target: String, body: String): String {
            // The body is split by line and saveParagraphs joins it again, replacing the old body.
            val book = currentBook() ?: return "这场对话还没挂作品。"
            val node = resolveDoc(book, target)
                ?: return "没有「$target」这个节点。"
            saveParagraphs(bookId, TextKey.Doc(node.id), body.split("\n"))
            val w = body.count { !it.isWhitespace() }
            return "「${node.title}」的正文写好了，$w 字。"
        }

        // A blank parent moves the node to the top level.
        override fun outlineMove(target: String, parent: String, position: Int): String {
            val b = currentBook() ?: return "这场对话还没挂作品。"
            val n = resolveDoc(b, target) ?: return "没有「$target」这个节点。"
            val p = if (parent.isBlank()) null else resolveDoc(b, parent)
            if (parent.isNotBlank() && p == null) return "没有「$parent」这个节点。"
            // Negative positions go after the last sibling.
            val nPos = if (position < 0) Int.MAX_VALUE else position // 负数 = 塞最尾
            // moveDocTo refuses moves into the node itself or its descendants.
            return if (moveDocTo(bookId, n.id, p?.id ?: "", nPos)) {
                val to = if (p != null) "「" + p.title + "」下面" else "最外层"
                "「" + n.title + "」挪到" + to + "了。"
            } else "挪不动 —— 不能把节点挪到它自己底下。"
        }
    }

    /**
     * Member identity shown on the account screen, plus today's tokens and the daily limit from
     * the cloud.
     */
    data class CloudProfile(
        val memberNo: String = "",
        val memberKind: String = "",
        val memberTier: String = "",
        val todayTokens: Long = 0,
        val dailyLimit: Long = 0,
    )

    /**
     * What one run needs: the reply's label, the prepared turns, the tools and the actions cards
     * may use.
     */
    private class AiPlan(
        val agentName: String,
        val turns: List<ChatTurn>,
        val tools: List<AgentTool>,
        val allowedActions: Set<String>,
    )

    /**
     * App-level tools for the agent; book edits go through the ViewModel's own methods.
     */
    private inner class AppEditorImpl : AppEditor {
        override fun listBooks(): String {
            // Trashed books are not listed.
            val live = _books.value.filter { it.deletedAt == 0L }
            if (live.isEmpty()) return "书架是空的，还没有任何作品。"
            return live.joinToString("\n") { b ->
                buildString {
                    append("《").append(b.name).append("》 · ").append(b.words).append(" 字 · ").append(b.chapters.size).append(" 章")
                    if (b.done) append(" · 已完结")
                }
            }
        }

        override fun createBook(title: String): String {
            val name = title.trim()
            if (name.isEmpty()) return "书名是空的，建不了。"
            // Two live books with the same name are refused.
            val dup = _books.value.any { it.deletedAt == 0L && it.name == name }
            if (dup) return "书架里已经有一本《$name》了。换一个名字，或者先用 rename_book 改旧的。"
            // addBook always returns a non-blank id.
            val id = addBook(name)
            return if (id.isBlank()) "没建成 —— 名字可能和已有作品撞了。" else "建好了：《$name》，已经在书架上了。"
        }

        /**
         * The target is found by name, exact first, then substring.
         */
        override fun renameBook(target: String, newTitle: String): String {
            val name = newTitle.trim()
            if (name.isEmpty()) return "新书名是空的，没改。"
            val b = findBookByName(target) ?: return "书架里没有《" + target.trim() + "》。"
            // Refuses a name another live book already has.
            val clash = _books.value.any { it.deletedAt == 0L && it.id != b.id && it.name == name }
            if (clash) return "已经有另一本叫《$name》了，重名会让书架分不清。"
            // Intro and done are passed through unchanged so only the name changes.
            editBookMeta(b.id, name, b.intro, b.done)
            return "改好了：《" + b.name + "》→《" + name + "》。"
        }

        /**
         * Soft delete: the book can be restored from the trash.
         */
        override fun deleteBook(target: String): String {
            val b = findBookByName(target) ?: return "书架里没有《" + target.trim() + "》。"
            // Qualified so it calls the ViewModel's deleteBook by id, not this override.
            this@AppViewModel.deleteBook(b.id) // 软删 → 回收站
            return "《" + b.name + "》已经移到回收站了，想找回来随时能还原。"
        }

        /**
         * Accepts English and Chinese names for the three modes, in any case.
         */
        override fun setTheme(mode: String): String {
            val m = when (mode.trim().lowercase()) {
                "dark", "深色", "暗色", "夜间" -> ThemeMode.DARK
                "light", "浅色", "亮色", "白天" -> ThemeMode.LIGHT
                "system", "自动", "跟随系统" -> ThemeMode.SYSTEM
                else -> return "不认识「$mode」。可以填 light / dark / system（浅色 / 深色 / 跟随系统）。"
            }
            // Goes through setAppearance, so the change is stored right away.
            setAppearance(_appearance.value.copy(mode = m))
            return "主题换成「" + m.label + "」了。"
        }

        override fun currentTheme(): String = "现在是「" + _appearance.value.mode.label + "」。"
    }

    /**
     * One-slot handoff between the main thread, which answers, and the run's IO thread, which
     * waits.
     */
    private class AskGate {
        /**
         * Capacity 1: a second offer fails while an answer is still waiting.
         */
        private val slot = ArrayBlockingQueue<String>(1)

        /** 等一个回答；超时或被 [close] 取消时返回 null。 */
        fun await(timeoutMs: Long): String? {
            // Blocks the caller up to the timeout; a timeout gives null.
            val s = slot.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
            // The cancel marker gives null, so close and a timeout look the same to the waiter.
            return if (s == CANCEL) null else s
        }

        /**
         * Does not block; returns false when the slot is full.
         */
        fun offer(text: String): Boolean = slot.offer(text)

        /**
         * Clears any unread answer first, so the marker fits in the single slot.
         */
        fun close() {
            slot.clear()
            slot.offer(CANCEL)
        }

        companion object {
            // 取消标记：唤醒正在等待的 await，让它返回 null
            private const val CANCEL = "\u0000ask-cancelled"
            /**
             * Two minutes.
             */
            const val TIMEOUT_MS = 120_000L
        }
    }

    /**
     * The result of reading an imported book: parsed content or a reason to show.
     */
    internal sealed interface BookIngest {
        data class Ok(
            val text: String,
            val title: String,
            val source: String,
            val chapters: List<LibChapter>,
        ) : BookIngest
        data class Bad(val reason: String) : BookIngest
    }

    /**
     * The email shown and whether a login or register request is in flight.
     */
    data class LoginState(val email: String = "", val busy: Boolean = false)
}
