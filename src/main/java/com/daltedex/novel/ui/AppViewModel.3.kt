package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.CloudApi
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.ReadingPrefs
import com.daltedex.novel.data.RefreshGate
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.TrashItem
import com.daltedex.novel.data.UsageDay
import com.daltedex.novel.data.UsageSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonBuilder

class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val prefsStore = PrefsStore(app)

    /** 乐字云的登录态。signedIn 跟着 _account 走。 */
    private val _account: MutableStateFlow<CloudApi.Session?>
    val account: StateFlow<CloudApi.Session?>
    val signedIn: StateFlow<Boolean>
    private val _profile: MutableStateFlow<CloudProfile>
    val cloudProfile: StateFlow<CloudProfile>
    private val _gwError = MutableStateFlow<String?>(null)
    val gwError: StateFlow<String?>
    private val refreshGate: RefreshGate

    private val _login = MutableStateFlow(LoginState())
    val login: StateFlow<LoginState>
    private val _loginOpen = MutableStateFlow(false)
    val loginOpen: StateFlow<Boolean>
    private val _onboarded = MutableStateFlow(prefsStore.readOnboarded())
    val onboarded: StateFlow<Boolean>

    /** 不属于任何一本书的会话。 */
    val looseSessions: StateFlow<List<Session>>

    /** 书库。 */
    private val _books: MutableStateFlow<List<Book>>
    val books: StateFlow<List<Book>>

    /** 回收站里的条目，见 [TrashItem]。 */
    val trash: StateFlow<List<TrashItem>>

    /** 资料库条目。 */
    private val _lib = MutableStateFlow<List<LibItem>>(emptyList())
    val lib: StateFlow<List<LibItem>>

    /** 每天一行的用量。 */
    val usageDays: StateFlow<List<UsageDay>>

    /** 用量汇总。 */
    val usageSummary: StateFlow<UsageSummary>

    /** 上次阅读的位置。 */
    val lastLocation: StateFlow<LastLocation>

    val prefs: StateFlow<ReadingPrefs>
    val appearance: StateFlow<AppearancePrefs>

    /** 首次加载完成。 */
    val loaded: StateFlow<Boolean>

    private val _problem = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?>

    private val _channels: MutableStateFlow<List<AiChannel>>
    private val _aiRelay: MutableStateFlow<AiRelay>

    // ── 登录 ──

    fun openLogin() {
        _loginOpen.value = true
    }

    fun login(email: String, password: String, onDone: (String) -> Unit) {
        val e = email.trim().lowercase()
        if (!e.contains("@") || e.length < 5) { onDone("邮箱格式不对"); return }
        if (password.length < 8) { onDone("密码至少 8 位"); return }
        if (_login.value.busy) return
        _login.value = LoginState(email = e, busy = true)
        viewModelScope.launch { loginRequest(e, password, onDone) }
    }

    fun register(email: String, password: String, onDone: (String) -> Unit) {
        val e = email.trim().lowercase()
        if (!e.contains("@") || e.length < 5) { onDone("邮箱格式不对"); return }
        if (password.length < 8) { onDone("密码至少 8 位"); return }
        if (_login.value.busy) return
        _login.value = LoginState(email = e, busy = true)
        viewModelScope.launch { registerRequest(e, password, onDone) }
    }

    private fun onSignedIn(s: CloudApi.Session) {
        saveAccount(s)
        _login.value = LoginState()
        _loginOpen.value = false
        prefsStore.writeMember(s.memberNo, s.memberKind, s.memberTier)
        _profile.value = CloudProfile(memberNo = s.memberNo, memberKind = s.memberKind, memberTier = s.memberTier)
        // 登录后同步当前通道，必要时补建乐字云通道
        syncActiveChannel()
        ensureCloudChannel(s.access)
        viewModelScope.launch { refreshProfile() }
    }

    /**
     * 内置的乐字云通道不存在或还没选模型时，在 IO 线程里把它建起来；
     * 没有内置通道但用户已配好文本通道时不动。
     */
    private fun ensureCloudChannel(access: String) {
        if (access.isBlank()) return
        val cloud = _channels.value.firstOrNull { it.builtin }
        if (cloud != null && cloud.model.isNotBlank()) return
        // 用户自己填过文本通道——不动他的
        if (cloud == null && _channels.value.any { it.kindOf == AiChannelKind.TEXT && it.configured }) return
        viewModelScope.launch(Dispatchers.IO) { ensureCloudChannelRequest(access) }
    }

    fun cancelLogin() {
        _loginOpen.value = false
        _login.value = LoginState()
    }

    fun signOut() {
        _account.value?.let { s ->
            viewModelScope.launch { signOutRequest(s) }
        }
        prefsStore.writeMember(null, null, null)
        _profile.value = CloudProfile()
        saveAccount(null)
        _login.value = LoginState()
        _gwError.value = null
    }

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
        val s = _account.value ?: return null
        if (s.usable() || s.refresh.isBlank()) return s
        return refreshGate.refresh(viewModelScope, ::ensureFreshAccessRefresh).await().let {
            when (it) {
                is CloudApi.Result.Ok -> {
                    saveAccount(it.value)
                    syncActiveChannel()
                    _gwError.value = null
                    it.value
                }
                is CloudApi.Result.Fail -> {
                    // 401 说明登录已失效，清掉账号
                    if (it.status == 401) {
                        saveAccount(null)
                        _gwError.value = "登录已失效，重新登录一下"
                    } else {
                        _gwError.value = it.message
                    }
                    null
                }
            }
        }
    }

    fun reconnectCloud() {
        viewModelScope.launch {
            ensureFreshAccess()
            refreshProfile()
        }
    }

    fun finishOnboarding() {
        prefsStore.writeOnboarded(true)
        _onboarded.value = true
    }

    /** 拉身份 + 用量。 */
    suspend fun refreshProfile() {
        val s = ensureFreshAccess() ?: return
        when (val r = CloudApi.me(s.access)) {
            is CloudApi.Result.Ok -> {
                val p = r.value
                _profile.value = CloudProfile(
                    memberNo = p.memberNo.ifBlank { _profile.value.memberNo },
                    memberKind = p.memberKind.ifBlank { _profile.value.memberKind },
                    memberTier = p.memberTier.ifBlank { _profile.value.memberTier },
                    todayTokens = p.todayTokens,
                    dailyLimit = p.dailyLimit,
                )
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
        val a = _aiRelay.value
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
        val pending = _lib.value
            .filter { it.kindOf != LibKind.IMAGE }
        withContext(Dispatchers.IO) {
            warmLibItems(pending)
        }
    }

    // ── 书库 ──

    /** 按 id 找书，找不到返回 null。 */
    fun bookOrNull(id: String): Book? = _books.value.firstOrNull { it.id == id }

    fun clearProblem() {
        _problem.value = null
    }

}
