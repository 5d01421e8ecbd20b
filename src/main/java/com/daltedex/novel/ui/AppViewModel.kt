package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.Agent
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.CloudApi
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.RefreshGate
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.SnapshotStore
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import com.daltedex.novel.data.WorkGroup
import com.daltedex.novel.data.ai.agent.AgentDefinition
import com.daltedex.novel.data.db.LeziDatabase
import com.daltedex.novel.data.db.NovelDao
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json

/** 续读记忆：上次在读的 {bookId, chapter, pct}。 */
data class LastLocation(val bookId: String, val chapter: Int, val pct: Int)

/**
 * Using AndroidViewModel gives access to the application context, which the database, prefs and
 * snapshot stores are built from. No activity reference is held.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private companion object {
        /** 保存防抖间隔（毫秒）。 */
        const val SAVE_DEBOUNCE_MS = 400L
    }

    /** 进行中的一次提问。 */
    private class AskGate

    private val dao: NovelDao = LeziDatabase.get(application).dao()
    internal val prefsStore = PrefsStore(application)
    private val snapshots = SnapshotStore(application)
    /** 保存写入互斥锁。 */
    private val saveLock = Mutex()
    /** 写防抖句柄。 */
    private var saveJob: Job? = null
    /** 持久化是否加载失败。 */
    private var loadFailed = false
    /** 本次活跃的起始时间戳，未活跃时为 null。 */
    private var activeSince: Long? = null
    /** 当前进行中的提问。 */
    @Volatile
    private var liveAsk: AskGate? = null
    /** 用量统计任务句柄。 */
    private var usageJob: Job? = null

    // ── 账号 / 同步 ──
    /** 当前登录账号快照。 */
    private val _account = MutableStateFlow(CloudApi.Session("", "", "", "", "", ""))
    val account = _account.asStateFlow()
    /**
     * Signed in means the account has a non-empty uid, so the blank default session counts as
     * signed out. Sharing starts eagerly, so the value is live for the whole ViewModel lifetime
     * even with no collector, and reads false before the first mapping.
     */
    val signedIn = account.map { it.uid.isNotEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /** 云端账号资料。 */
    data class CloudProfile(val username: String = "", val memberLevel: String = "", val memberExpireAt: String = "", val expired: Boolean = false, val ready: Boolean = false)
    private val _profile = MutableStateFlow(CloudProfile())
    val cloudProfile = _profile.asStateFlow()
    /** 网关最近一次错误文案。 */
    private val _gwError = MutableStateFlow("")
    val gwError = _gwError.asStateFlow()
    /** 刷新冷却门控。 */
    val refreshGate: RefreshGate = RefreshGate()
    /** 登录流程状态。 */
    data class LoginState(val sending: Boolean = false, val codeSent: Boolean = false, val submitting: Boolean = false, val error: String = "")
    /**
     * The mutable flow is internal so that other code in the module can drive the login steps. The
     * UI should read only the read-only view below.
     */
    internal val _login = MutableStateFlow(LoginState())
    val login = _login.asStateFlow()
    /** 会话序号计数。 */
    private var sessionSeq = 0
    /** 登录弹窗是否打开。 */
    private val _loginOpen = MutableStateFlow(false)
    val loginOpen = _loginOpen.asStateFlow()
    /** 引导是否已完成。 */
    private val _onboarded = MutableStateFlow(false)
    val onboarded = _onboarded.asStateFlow()

    /**
     * Unknown keys are skipped so that JSON with extra fields still decodes instead of throwing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 散会话列表。 */
    private val _loose = MutableStateFlow<List<Session>>(emptyList())
    val looseSessions: StateFlow<List<Session>> = _loose.asStateFlow()

    /** 无工作区时使用的占位书。 */
    private val NO_WORKSPACE = Book(id = "", name = "", sources = emptyList())
    private val _books = MutableStateFlow<List<Book>>(emptyList())
    val books: StateFlow<List<Book>> = _books.asStateFlow()
    /** 回收站条目。 */
    val trash: StateFlow<List<TrashItem>> = MutableStateFlow<List<TrashItem>>(emptyList()).asStateFlow()

    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())
    val lib: StateFlow<List<LibItem>> = _lib.asStateFlow()

    /** 资料正文缓存。 */
    internal val libBodyCache = java.util.concurrent.ConcurrentHashMap<String, String>()
    private val _usageDays = MutableStateFlow<List<UsageDay>>(emptyList())
    val usageDays = _usageDays.asStateFlow()
    /**
     * The summary is recomputed from the full day list on every change. It is the empty
     * UsageSummary() until the first mapping runs.
     */
    val usageSummary = _usageDays.map { com.daltedex.novel.data.UsageAgg.summary(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, UsageSummary())

    /**
     * This stays null until a reading position is recorded. Treat null as nothing to resume.
     */
    private val _lastLocation = MutableStateFlow<LastLocation?>(null)
    val lastLocation = _lastLocation.asStateFlow()

    /** 阅读偏好。 */
    private val _prefs = MutableStateFlow(ReadingPrefs())
    val prefs = _prefs.asStateFlow()
    /** 外观偏好。 */
    private val _appearance = MutableStateFlow(AppearancePrefs())
    val appearance = _appearance.asStateFlow()

    /** 持久化数据是否已加载。 */
    private val _loaded = MutableStateFlow(false)
    val loaded = _loaded.asStateFlow()
    /** 当前问题提示文案。 */
    private val _problem = MutableStateFlow("")
    val problem = _problem.asStateFlow()

    /** AI 任务进行中的提示文案，空为空闲。 */
    internal val _aiBusy = MutableStateFlow("")
    val aiBusy = _aiBusy.asStateFlow()
    /** 用户自定义 agent。 */
    private val _customAgents = MutableStateFlow<List<Agent>>(emptyList())
    val agents = _customAgents.asStateFlow()
    /** 作品分组。 */
    private val _groups = MutableStateFlow<List<WorkGroup>>(emptyList())
    val groups = _groups.asStateFlow()
    /** 内置 agent id → 定义。 */
    private val builtinDefinitions: Map<String, AgentDefinition> = emptyMap()
    /** 当前 agent id。 */
    private val _agentId = MutableStateFlow("")
    /** 当前 agent 在列表中的下标。 */
    val agentIndex: StateFlow<Int> = combine(agents, _agentId) { list, id -> list.indexOfFirst { it.id == id } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /**
     * The index above is -1 when this id matches no agent in the list. Its starting value of 0 is
     * only a placeholder until the first combine runs.
     */
    val agentId: StateFlow<String> = _agentId.asStateFlow()
    /** 通知横幅。 */
    internal val _notice = MutableStateFlow<Notice?>(null)
    val notice = _notice.asStateFlow()

    /** AI 渠道。 */
    internal val _channels = MutableStateFlow<List<AiChannel>>(emptyList())
    val channels = _channels.asStateFlow()
    /** AI 中转配置。 */
    private val _aiRelay = MutableStateFlow(AiRelay())
    val aiRelay = _aiRelay.asStateFlow()
    /**
     * This mirrors the relay's ready flag and stays false until the first mapping runs. It is
     * shared eagerly, so checks made before any UI collects still see a current value.
     */
    val aiReady = _aiRelay.map { it.ready }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * True as soon as at least one channel exists. The channels' contents are not inspected.
     */
    val embeddingReady = channels.map { it.isNotEmpty() }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 版本更新检查状态。 */
    internal val _update = MutableStateFlow(UpdateState())
    val update = _update.asStateFlow()
}
