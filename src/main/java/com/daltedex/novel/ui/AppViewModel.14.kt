package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.AiRelay
import com.daltedex.novel.data.CloudApi
import com.daltedex.novel.data.Notice
import com.daltedex.novel.data.NoticeClient
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.RelayClient
import com.daltedex.novel.data.ai.agent.ToolPool
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

class AppViewModel(application: Application) : AndroidViewModel(application) {

    internal val prefsStore = PrefsStore(application)

    private val _account = MutableStateFlow<CloudApi.Session?>(null)

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // 控制台公告：本地缓存立即可见，先于远程 fetch 返回。被关掉的同一条不再冒出来。
    internal val _notice = MutableStateFlow(readCachedNotice())
    val notice: StateFlow<Notice?> = _notice.asStateFlow()

    /** 所有 AI 能力的通道：任意条，按能力分。 */
    internal val _channels = MutableStateFlow(prefsStore.readChannels())
    val channels: StateFlow<List<AiChannel>> = _channels.asStateFlow()

    /** 闲聊里实际用哪套转站，跟着文字通道走。 */
    private val _aiRelay = MutableStateFlow(AiRelay())
    val aiRelay: StateFlow<AiRelay> = _aiRelay.asStateFlow()

    /** 文字转站已配好且选了模型。 */
    val aiReady: StateFlow<Boolean> = _aiRelay
        .map { it.configured && it.model.isNotBlank() }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** 有一条配好的嵌入通道。 */
    val embeddingReady: StateFlow<Boolean> = _channels
        .map { list -> list.any { it.kindOf == AiChannelKind.EMBEDDING && it.configured } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private companion object

    fun toolCatalog(): List<ToolPool.Entry> = ToolPool.entries

    private fun readCachedNotice(): Notice? = runCatching {
        val raw = prefsStore.readNoticeJson()
        // An empty cache means no notice. Parse failures are swallowed by runCatching and also
        // give null.
        if (raw.isBlank()) return@runCatching null
        Json { ignoreUnknownKeys = true }.decodeFromString(Notice.serializer(), raw)
            .takeIf { it.usable }
            ?.takeIf { prefsStore.readNoticeDismissed() != it.id }
    }.getOrNull()

    /** 拉取远程公告并写入本地缓存；没拉到就什么都不做。 */
    fun refreshNotice() {
        viewModelScope.launch(Dispatchers.IO) {
            // If the fetch returns nothing, the cached notice and the current state are left
            // untouched.
            val fresh = NoticeClient.fetch() ?: return@launch
            // Written to the cache before it is shown, so the next launch can display it
            // immediately.
            prefsStore.writeNoticeJson(Json.encodeToString(Notice.serializer(), fresh))
            withContext(Dispatchers.Main) { _notice.value = fresh }
        }
    }

    fun dismissNotice(id: String) {
        prefsStore.writeNoticeDismissed(id)
        // The dismissal is saved even when another notice is showing; the state is cleared only if
        // it holds this id.
        if (_notice.value?.id == id) _notice.value = null
    }

    // ─── AI 通道 ──────────────────────────────────────────────
    // 默认通道每种 kind 一条（闲聊 / 工作室 / 生图 / 嵌入），互相独立。

    /** 按能力取默认通道；没设过就取第一条同 kind。 */
    fun defaultChannel(kind: AiChannelKind): AiChannel? {
        val list = _channels.value.filter { it.kindOf == kind }
        val savedId = prefsStore.readDefaultChannel(kind)
        // The saved id may point to a deleted channel; then the first channel of this kind is
        // used. Returns null when this kind has no channels.
        return list.firstOrNull { it.id == savedId && it.kindOf == kind }
            ?: list.firstOrNull()
    }

    private fun relayOf(ch: AiChannel?): AiRelay = when {
        ch == null -> AiRelay()
        // A builtin channel uses the login access token as its key, so it is empty while logged
        // out.
        ch.builtin -> AiRelay(
            baseUrl = ch.baseUrl.ifBlank { "https://relay.example/cloud" },
            apiKey = _account.value?.access ?: "",
            model = ch.model,
            models = ch.models,
        )
        else -> AiRelay(ch.baseUrl, ch.apiKey, ch.model, ch.models)
    }

    /** 把闲聊用的转站同步到文字默认通道。 */
    internal fun syncActiveChannel() {
        // Only the TEXT default drives the chat relay; the other kinds do not affect it.
        _aiRelay.value = relayOf(defaultChannel(AiChannelKind.TEXT))
    }

    /** 默认指向的通道不存在 / 没配齐，就改指向第一条配齐的。 */
    internal fun repairDefaults() {
        var changed = false
        AiChannelKind.entries.forEach { kind ->
            val all = _channels.value.filter { it.kindOf == kind }
            if (all.isEmpty()) return@forEach
            // The default is replaced only when it is missing or not fully configured, and only by
            // a configured channel. If none of this kind is configured, the saved value is left as
            // it is.
            val cur = all.firstOrNull { it.id == prefsStore.readDefaultChannel(kind) }
            if (cur == null || !cur.configured) {
                val better = all.firstOrNull { it.configured } ?: return@forEach
                prefsStore.writeDefaultChannel(kind, better.id)
                changed = true
            }
        }
        // The chat relay is rebuilt only when some default was actually rewritten.
        if (changed) syncActiveChannel()
    }

    fun readChatPrompt(): String = prefsStore.readChatPrompt()

    fun readAgentPrompt(agentId: String): String = prefsStore.readAgentPrompt(agentId)

    private fun readAgentPromptOrNull(agentId: String): String? = prefsStore.readAgentPromptOrNull(agentId)

    fun isAgentConnected(agentId: String): Boolean {
        val definition = definitionOf(agentId)
        return definition != null && definition.ready()
    }

    fun agentTools(agentId: String): List<String> = definitionOf(agentId)?.toolNames ?: emptyList()

    fun optimizePrompt(raw: String, hint: String, onResult: (List<String>?, String?) -> Unit) {
        val current = _aiRelay.value
        // Same test as aiReady: both an address/key and a model are required.
        if (!current.configured || current.model.isBlank()) {
            onResult(null, "先去「工作室管理 → 接入」配好中转站")
            return
        }
        val userText = raw.trim()
        // Measured after trimming, so whitespace alone or a single character is rejected.
        if (userText.length < 2) {
            onResult(null, "先打一句你想让 AI 做什么")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // `current` was captured before launching, so changing the relay while this runs does
            // not affect the request.
            val out = runCatching { RelayClient.optimizePrompt(current, raw, hint) }
            withContext(Dispatchers.Main) {
                out.fold(
                    { onResult(it, null) },
                    { onResult(null, it.message) },
                )
            }
        }
    }

    fun readBackupEmail(): String = prefsStore.readBackupEmail()

    fun saveBackupEmail(email: String) { prefsStore.writeBackupEmail(email) }

    fun saveChatPrompt(text: String) {
        saveAgentPrompt("chat", text)
    }

    /** 工作室 agent 提示词 */
    fun saveAgentPrompt(agentId: String, text: String) {
        val clean = text.trim()
        // Blank text is ignored, so the previously saved prompt is kept.
        if (clean.isEmpty()) return
        prefsStore.writeAgentPrompt(agentId, clean)
    }

    /** 保存当前转站的地址 / key，不动模型名。 */
    fun saveRelay(baseUrl: String, apiKey: String) {
        // Only the address and key change; model and models are carried over by copy.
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
        if (channel.builtin) {
            if (_account.value == null) {
                onResult(null, "先在「我的」里登录，云端通道用的是登录凭证")
                return
            }
            viewModelScope.launch(Dispatchers.IO) {
                // Refresh the login token first; the access value is read only after this returns,
                // so the request uses the newest token.
                ensureFreshAccess()
                val token = _account.value?.access ?: ""
                val result = runCatching { CloudApi.models(token) }
                withContext(Dispatchers.Main) {
                    result.fold(
                        onSuccess = { r ->
                            when (r) {
                                is CloudApi.Result.Ok -> {
                                    val models = r.value
                                    // An empty list counts as a failure: the channel keeps its old
                                    // models and is not rewritten.
                                    if (models.isEmpty()) onResult(null, "云端没列出可用模型") else {
                                        upsertChannel(channel.copy(models = models))
                                        onResult(models, null)
                                    }
                                }
                                is CloudApi.Result.Err -> onResult(null, r.message)
                            }
                        },
                        onFailure = { onResult(null, it.message ?: "拉取模型列表失败") },
                    )
                }
            }
            return
        }
        val url = baseUrl.trim()
        val key = apiKey.trim()
        if (url.isEmpty() || key.isEmpty()) {
            onResult(null, "地址和 Key 都要填")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { RelayClient.listModels(url, key) }
            withContext(Dispatchers.Main) {
                result.fold(
                    onSuccess = {
                        upsertChannel(channel.copy(baseUrl = url, apiKey = key, models = it))
                        onResult(it, null)
                    },
                    onFailure = { onResult(null, it.message ?: "拉取模型列表失败") },
                )
            }
        }
    }

    fun addChannel(kind: AiChannelKind, baseUrl: String = "", model: String = "", name: String = ""): AiChannel {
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
        // The first channel of a kind becomes its default when none is saved yet. The chat relay
        // is then resynced.
        if (prefsStore.readDefaultChannel(kind).isBlank()) {
            prefsStore.writeDefaultChannel(kind, ch.id)
            syncActiveChannel()
        }
        return ch
    }

}
