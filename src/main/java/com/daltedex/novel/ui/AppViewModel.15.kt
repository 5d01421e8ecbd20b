package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltedex.novel.data.AiChannel
import com.daltedex.novel.data.AiChannelKind
import com.daltedex.novel.data.CloudApi
import com.daltedex.novel.data.PrefsStore
import com.daltedex.novel.data.RemoteVersion
import com.daltedex.novel.data.UpdateClient
import com.daltedex.novel.data.Updater
import com.daltedex.novel.data.ai.ModelPreference
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private companion object

    private var saveJob: Job? = null

    private val prefsStore = PrefsStore(application)

    // ── 账号：access 为空 = 未登录。

    private val _account = MutableStateFlow(prefsStore.readSession())

    // ── AI 渠道（内置 + 第三方，统一一份）──────────────────────────────────────
    // 事实源是这一份全量列表 + 按能力的默认表。

    private val _channels = MutableStateFlow(prefsStore.readChannels())

    /**
     * 加一个内置（乐子云端）渠道。该能力还没有默认渠道时顺手设为默认；
     * [model] 为空则后台从云端模型列表里自动挑一个。
     */
    fun addBuiltinChannel(kind: AiChannelKind, model: String): AiChannel {
        val channel = AiChannel(
            "c_builtin_" + System.currentTimeMillis().toString(36),
            if (kind == AiChannelKind.TEXT) "乐子云端" else "乐子云端 · ${kind.label}",
            kind.id,
            "https://api.novelcloud.example/lezi",
            "",
            model,
            builtin = true,
        )
        upsertChannel(channel)
        if (prefsStore.readDefaultChannel(kind).isBlank()) {
            prefsStore.writeDefaultChannel(kind, channel.id)
            syncActiveChannel()
        }
        if (model.isBlank()) autoPickModel(channel)
        return channel
    }

    /** 拉云端模型列表，只留与渠道能力相符（或未标能力）的，按偏好挑一个写回渠道。未登录则什么都不做。 */
    private fun autoPickModel(ch: AiChannel) {
        viewModelScope.launch(Dispatchers.IO) {
            ensureFreshAccess()
            val access = _account.value?.access.orEmpty()
            if (access.isBlank()) return@launch
            val result = runCatching { CloudApi.models(access) }.getOrNull()
            val models = if (result is CloudApi.Result.Ok) result.value else emptyList()
            val ids = models.filter { it.kind.isBlank() || it.kind == ch.kind }.map { it.id }
            if (ids.isEmpty()) return@launch
            val picked = ModelPreference.pick(ch.kindOf, ids)
            withContext(Dispatchers.Main) {
                upsertChannel(ch.copy(model = picked))
            }
        }
    }

    /** 加 / 改一个渠道，落盘，并把 currentChannel 同步到最新。 */
    fun upsertChannel(ch: AiChannel) {
        val list = _channels.value.toMutableList()
        val i = list.indexOfFirst { it.id == ch.id }
        if (i >= 0) list[i] = ch else list.add(ch)
        _channels.value = list
        prefsStore.writeChannels(list)
        syncActiveChannel()
    }

    /** 删一个渠道；若它是某能力的默认，默认顺延给该能力剩下的第一个（没了就置空）。 */
    fun removeChannel(id: String) {
        val ch = _channels.value.firstOrNull { it.id == id } ?: return
        val list = _channels.value.filter { it.id != id }
        _channels.value = list
        prefsStore.writeChannels(list)
        if (prefsStore.readDefaultChannel(ch.kindOf) == id) {
            prefsStore.writeDefaultChannel(ch.kindOf, list.firstOrNull { it.kindOf == ch.kindOf }?.id.orEmpty())
        }
        syncActiveChannel()
    }

    /** 把某渠道设为某能力的全局默认。 */
    fun setDefaultChannel(kind: AiChannelKind, id: String) {
        prefsStore.writeDefaultChannel(kind, id)
        syncActiveChannel()
    }

    // ── App 自更新 ──────────────────────────────────────────────────────────────
    // 两步走：check 只拿版本、不下包；用户点一下才 downloadUpdate。

    private val _update = MutableStateFlow<UpdateState>(UpdateState.Idle)

    val update: StateFlow<UpdateState> = _update

    /** 当前安装的版本（versionCode, versionName）。 */
    fun localVersion(): Pair<Int, String> = Updater.installed(getApplication<Application>())

    /**
     * 查一次更新。[silent] = 开机静默查：只在确有新版时亮横幅，查不到/同版本一律吞掉。
     * 手动查则把结果都亮出来。
     */
    fun checkUpdate(silent: Boolean) {
        if (_update.value is UpdateState.Checking || _update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Checking
        viewModelScope.launch(Dispatchers.IO) {
            val (localCode, localName) = Updater.installed(getApplication<Application>())
            val result = runCatching { UpdateClient.fetch() }
            withContext(Dispatchers.Main) {
                _update.value = result.fold(
                    onSuccess = { remote ->
                        val newer = Updater.isNewer(remote.code, remote.name)
                        when {
                            newer -> UpdateState.Available(remote, localName, localCode)
                            silent -> UpdateState.Idle
                            else -> UpdateState.UpToDate(localName)
                        }
                    },
                    // 静默模式把失败吞掉：后台探测离线很正常。
                    onFailure = { if (silent) UpdateState.Idle else UpdateState.Error(it.message ?: "查询失败") },
                )
            }
        }
    }

    /**
     * 下载 APP 包。cacheDir/updates 里只保留本次这一份，其它旧包一并删掉。
     */
    fun downloadUpdate(remote: RemoteVersion) {
        if (_update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Downloading(0L, remote.size)
        viewModelScope.launch(Dispatchers.IO) {
            val dir = File(getApplication<Application>().cacheDir, "updates")
            // 按版本名命名，版本名为空则用版本号。
            val keep = File(dir, "lezi-${remote.name.ifBlank { remote.code.toString() }}.apk")
            val result = runCatching {
                // 先清旧（其它文件名的包）。
                dir.listFiles()?.forEach { if (it.absolutePath != keep.absolutePath) it.delete() }
                // 服务端没给 urls 就只用 url 这一个地址。
                UpdateClient.download(remote.urls.ifEmpty { listOf(remote.url) }, keep) { got, total ->
                    _update.value = UpdateState.Downloading(got, total)
                }
                // 包校验：服务端给了 MD5 才验。对不上就删掉，报成错让用户重试。
                if (remote.md5.isNotBlank() && !Updater.md5Of(keep).equals(remote.md5, ignoreCase = true)) {
                    keep.delete()
                    throw IllegalStateException("包校验不通过 —— 可能没下完整，再点一次")
                }
                keep
            }
            withContext(Dispatchers.Main) {
                _update.value = result.fold(
                    onSuccess = { UpdateState.Ready(remote, it) },
                    onFailure = { UpdateState.Error(it.message ?: "下载失败") },
                )
            }
        }
    }

    /** 关掉横幅；下载中不允许关。 */
    fun resetUpdate() {
        if (_update.value is UpdateState.Downloading) return
        _update.value = UpdateState.Idle
    }

    // ── 持久化（防抖合一笔）─────────────────────────────────────────────────────

    private fun scheduleSave() {
        saveJob?.cancel()
        saveJob = viewModelScope.launch {
            delay(400)
            flush()
        }
    }

}
