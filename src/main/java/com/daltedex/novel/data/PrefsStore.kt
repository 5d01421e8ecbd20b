/*
 * Persists reading, appearance, agent, backup, AI channel, prompt, account, member and notice
 * settings in one private SharedPreferences file. Each read method rebuilds a typed value from
 * individual keys, and each write method stores the matching fields in one editor batch committed
 * with apply(), which writes to disk asynchronously. Enums are stored by name and restored through
 * enumOf, so a missing or unknown name yields a default instead of an error, and numeric values
 * are clamped on read rather than on write. JSON lists decode leniently and become empty lists on
 * bad data. readChannels and readAgentId also consult the separate relay and index keys, and
 * readChannels can write while reading.
 */
package com.daltedex.novel.data

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 读写偏好与智能体选择，落本地 SharedPreferences。
 */
class PrefsStore(context: Context) {
    /**
     * The application context is used, so the store holds no reference to the Context passed in;
     * MODE_PRIVATE keeps the file to this app's uid.
     */
    private val sp: SharedPreferences =
        context.applicationContext.getSharedPreferences("lezi-prefs", Context.MODE_PRIVATE)

    /**
     * Absent keys take the defaults shown. dailyTarget is clamped on every read: a stored 50 reads
     * as 200, and 500000 reads as 100000.
     */
    fun read(): ReadingPrefs = ReadingPrefs(
        font = enumOf(sp.getString(K_FONT, null), BodyFont.entries, BodyFont.SYSTEM),
        scale = enumOf(sp.getString(K_SCALE, null), ReaderScale.entries, ReaderScale.M),
        spacing = enumOf(sp.getString(K_SPACING, null), LineSpacing.entries, LineSpacing.STANDARD),
        focusMode = sp.getBoolean(K_FOCUS, false),
        dailyTarget = sp.getInt(K_DAILY, 2000).coerceIn(200, 100_000),
        typewriter = sp.getBoolean(K_TYPEWRITER, false),
    )

    /**
     * Values are written unclamped, so a round trip can change them: writing dailyTarget = 50
     * comes back as 200 from read().
     */
    fun write(prefs: ReadingPrefs) {
        sp.edit()
            .putString(K_FONT, prefs.font.name)
            .putString(K_SCALE, prefs.scale.name)
            .putString(K_SPACING, prefs.spacing.name)
            .putBoolean(K_FOCUS, prefs.focusMode)
            .putInt(K_DAILY, prefs.dailyTarget)
            .putBoolean(K_TYPEWRITER, prefs.typewriter)
            .apply()
    }

    /**
     * The defaults for paperOpacity and the two dims come from a freshly constructed
     * AppearancePrefs(). Floats are clamped on read, for example a stored paperOpacity of 0.2
     * reads as 0.55 and glassAlpha 0.99 reads as 0.94. An unset image URI reads as "".
     */
    fun readAppearance(): AppearancePrefs = AppearancePrefs(
        mode = enumOf(sp.getString(K_MODE, null), ThemeMode.entries, ThemeMode.default),
        accent = enumOf(sp.getString(K_ACCENT, null), AccentPick.entries, AccentPick.default),
        ink = enumOf(sp.getString(K_INK, null), InkPick.entries, InkPick.default),
        editorPaper = enumOf(sp.getString(K_EPAPER, null), EditorPaper.entries, EditorPaper.default),
        style = enumOf(sp.getString(K_STYLE, null), EditorStyle.entries, EditorStyle.default),
        margin = enumOf(sp.getString(K_MARGIN, null), EditorMargin.entries, EditorMargin.default),
        paperOpacity = sp.getFloat(K_POPACITY, AppearancePrefs().paperOpacity).coerceIn(0.55f, 1f),
        editorImageUri = sp.getString(K_EIMG, "") ?: "",
        editorImageDim = sp.getFloat(K_EDIM, AppearancePrefs().editorImageDim).coerceIn(0f, 1f),
        editorImageBlur = sp.getFloat(K_EBLUR, 0f).coerceIn(0f, 1f),
        editorImageFeather = sp.getFloat(K_EFEATHER, 0f).coerceIn(0f, 1f),
        backdropUri = sp.getString(K_BIMG, "") ?: "",
        backdropDim = sp.getFloat(K_BDIM, AppearancePrefs().backdropDim).coerceIn(0f, 1f),
        backdropBlur = sp.getFloat(K_BBLUR, 0f).coerceIn(0f, 1f),
        backdropFeather = sp.getFloat(K_BFEATHER, 0f).coerceIn(0f, 1f),
        layout = enumOf(sp.getString(K_LAYOUT, null), LayoutMode.entries, LayoutMode.default),
        surface = enumOf(sp.getString(K_SURFACE, null), SurfacePick.entries, SurfacePick.default),
        glassAlpha = sp.getFloat(K_GLASS_ALPHA, 0.45f).coerceIn(0.3f, 0.94f),
    )

    /**
     * Every field is written, including blank URIs and unclamped floats; readAppearance applies
     * the ranges on the next load.
     */
    fun writeAppearance(a: AppearancePrefs) {
        sp.edit()
            .putString(K_MODE, a.mode.name)
            .putString(K_ACCENT, a.accent.name)
            .putString(K_INK, a.ink.name)
            .putString(K_EPAPER, a.editorPaper.name)
            .putString(K_STYLE, a.style.name)
            .putString(K_MARGIN, a.margin.name)
            .putFloat(K_POPACITY, a.paperOpacity)
            .putString(K_EIMG, a.editorImageUri)
            .putFloat(K_EDIM, a.editorImageDim)
            .putFloat(K_EBLUR, a.editorImageBlur)
            .putFloat(K_EFEATHER, a.editorImageFeather)
            .putString(K_BIMG, a.backdropUri)
            .putFloat(K_BDIM, a.backdropDim)
            .putFloat(K_BBLUR, a.backdropBlur)
            .putFloat(K_BFEATHER, a.backdropFeather)
            .putString(K_LAYOUT, a.layout.name)
            .putString(K_SURFACE, a.surface.name)
            .putFloat(K_GLASS_ALPHA, a.glassAlpha)
            .apply()
    }

    /** 已选智能体 id；空 = 未选。老版本存的是 int 下标，迁移到 id。 */
    fun readAgentId(): String {
        // A stored id counts only if it still matches a built-in or custom agent. readCustomAgents
        // re-decodes its JSON on each call.
        val v = sp.getString(K_AGENT_ID, null)
        // A blank or stale id falls through to the integer index key when that key exists; its
        // value is passed to legacyAgentId.
        if (!v.isNullOrBlank()) {
            // id 须仍在内置或自定义列表中，否则视为失效。
            if ((BuiltinAgents + readCustomAgents()).any { it.id == v }) return v
        }
        // 兼容旧下标。
        if (sp.contains(K_AGENT)) return legacyAgentId(sp.getInt(K_AGENT, 0))
        // An empty string means no agent is chosen; hasAgentChoice depends on this.
        return ""
    }

    /**
     * Runs the full validation, including the JSON decode, on each call.
     */
    fun hasAgentChoice(): Boolean = readAgentId().isNotBlank()
    /**
     * Stores the id unvalidated and leaves the index key in place. An id that later disappears
     * from both lists makes readAgentId fall back to that index again.
     */
    fun writeAgentId(id: String) { sp.edit().putString(K_AGENT_ID, id).apply() }

    /**
     * The mode defaults to NONE when absent or unknown. The question, answer and password each
     * default to "".
     */
    fun readBackupSecret(): BackupVault.Secret = BackupVault.Secret(
        mode = enumOf(sp.getString(K_ENC_MODE, null), BackupVault.Mode.entries, BackupVault.Mode.NONE),
        question = sp.getString(K_ENC_Q, "") ?: "",
        answer = sp.getString(K_ENC_A, "") ?: "",
        password = sp.getString(K_ENC_P, "") ?: "",
    )

    /**
     * All four fields are written in one batch, so a read after the write sees a consistent set.
     */
    fun writeBackupSecret(secret: BackupVault.Secret) {
        sp.edit()
            .putString(K_ENC_MODE, secret.mode.name)
            .putString(K_ENC_Q, secret.question)
            .putString(K_ENC_A, secret.answer)
            .putString(K_ENC_P, secret.password)
            .apply()
    }

    /** AI 渠道池。读到空（且旧版存过单条 relay）→ 迁成一条渠道并升级为池。 */
    fun readChannels(): List<AiChannel> {
        // A missing key and a blank value are treated the same.
        val raw = sp.getString(K_CHANNELS, "") ?: ""
        // null means "no usable pool", which is different from a decoded empty list. A stored "[]"
        // gives an empty list and skips the relay fallback.
        val decoded: List<AiChannel>? = if (raw.isBlank()) {
            null
        } else {
            // Malformed JSON yields null instead of throwing. Unknown keys are ignored so
            // entries with extra fields still decode.
            runCatching {
                Json { ignoreUnknownKeys = true }.decodeFromString(
                    kotlinx.serialization.builtins.ListSerializer(AiChannel.serializer()),
                    raw,
                )
            }.getOrNull()
        }
        // This is what is returned when no migration happens.
        val list: List<AiChannel> = decoded.orEmpty()
        // A pool that was never saved or fails to decode falls back to the old single
        // relay. It migrates only when both URL and key are non-blank.
        if (decoded == null) {
            // Runs only when decoded is null, so a malformed stored pool also reaches this path
            // and is then overwritten.
            val legacy = readAiRelay()
            // Both URL and key must be non-blank. A relay with a URL but no key yields an empty
            // list.
            if (legacy.baseUrl.isNotBlank() && legacy.apiKey.isNotBlank()) {
                val ch = AiChannel(
                    id = ID_LEGACY, name = "原来的通道", kind = AiChannelKind.TEXT.id,
                    baseUrl = legacy.baseUrl, apiKey = legacy.apiKey,
                    model = legacy.model, models = legacy.models,
                )
                // Once saved, the next read decodes this list and the migration does not repeat.
                // The relay keys themselves are left untouched.
                writeChannels(listOf(ch))
                // The migrated channel becomes the default for the TEXT kind under the key
                // "ai_default_" plus that kind's id.
                writeDefaultChannel(AiChannelKind.TEXT, ch.id)
                return listOf(ch)
            }
        }
        // The result may be empty. Callers get the decoded list as is, with no filtering of ids.
        return list
    }

    /**
     * Encodes with the default Json settings. Reads use ignoreUnknownKeys, so fields removed from
     * AiChannel later still decode.
     */
    fun writeChannels(list: List<AiChannel>) {
        sp.edit().putString(
            K_CHANNELS,
            Json.encodeToString(kotlinx.serialization.builtins.ListSerializer(AiChannel.serializer()), list),
        ).apply()
    }

    /** 某能力的默认通道 id；空 = 未设。 */
    fun readDefaultChannel(kind: AiChannelKind): String =
        sp.getString(K_DEFAULT_PREFIX + kind.id, "") ?: ""

    /**
     * Each kind gets its own key built from K_DEFAULT_PREFIX plus kind.id. An empty id is stored
     * as is, and readDefaultChannel returns it as "unset".
     */
    fun writeDefaultChannel(kind: AiChannelKind, id: String) {
        sp.edit().putString(K_DEFAULT_PREFIX + kind.id, id).apply()
    }

    /** 旧版单条 relay（迁移读取用）。 */
    fun readAiRelay(): AiRelay = AiRelay(
        baseUrl = sp.getString(K_AI_URL, "") ?: "",
        apiKey = sp.getString(K_AI_KEY, "") ?: "",
        model = sp.getString(K_AI_MODEL, "") ?: "",
        models = (sp.getString(K_AI_MODELS, "") ?: "").split('\n').filter { it.isNotBlank() },
    )

    /**
     * Models are joined with newlines. readAiRelay splits on newline and drops blank entries, so
     * ["a", "", "b"] is stored as "a\n\nb" and reads back as ["a", "b"].
     */
    fun writeAiRelay(relay: AiRelay) {
        sp.edit()
            .putString(K_AI_URL, relay.baseUrl)
            .putString(K_AI_KEY, relay.apiKey)
            .putString(K_AI_MODEL, relay.model)
            .putString(K_AI_MODELS, relay.models.joinToString("\n"))
            .apply()
    }

    // ---- Agent 提示词（通用，按 agentId） ----
    fun readAgentPrompt(agentId: String): String =
        sp.getString(K_PROMPT_PREFIX + agentId, null)
            ?: (if (agentId == "chat") sp.getString(K_CHAT_PROMPT, null) else null)
            ?: DefaultPrompts[agentId].orEmpty()

    /**
     * Empty text is stored too. readAgentPrompt falls back only on a missing key, so a stored ""
     * is returned as "" rather than replaced by the default.
     */
    fun writeAgentPrompt(agentId: String, text: String) {
        sp.edit().putString(K_PROMPT_PREFIX + agentId, text).apply()
    }

    /** 仅读自己写的覆盖；没有或为空 → null（不回填 default）。 */
    fun readAgentPromptOrNull(agentId: String): String? {
        // Reads only the per-agent key; the chat key and DefaultPrompts are not consulted here.
        val v = sp.getString(K_PROMPT_PREFIX + agentId, null)
        // Blank text counts as no override, unlike readAgentPrompt, which returns a stored blank.
        if (v.isNullOrBlank()) return null
        return v
    }

    /**
     * After removal, readAgentPrompt goes back to the chat key (for "chat") and then to
     * DefaultPrompts.
     */
    fun removeAgentPrompt(agentId: String) {
        sp.edit().remove(K_PROMPT_PREFIX + agentId).apply()
    }

    /**
     * Stored JSON that fails to decode yields an empty list.
     */
    fun readCustomAgents(): List<Agent> {
        val raw = sp.getString(K_CUSTOM_AGENTS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        val list = runCatching {
            Json { ignoreUnknownKeys = true }.decodeFromString<List<Agent>>(raw)
        }.getOrNull().orEmpty()
        // Entries with a blank id, or an id that matches a built-in agent, are dropped. Every
        // survivor is forced to custom = true, so built-ins cannot be shadowed by stored copies.
        return list.filter { it.id.isNotBlank() && BuiltinAgents.none { b -> b.id == it.id } }
            .map { it.copy(custom = true) }
    }

    /** 作品分组（本地）。 */
    fun readWorkGroups(): List<WorkGroup> {
        // Unset or blank means no groups.
        val raw = sp.getString(K_WORK_GROUPS, "") ?: ""
        if (raw.isBlank()) return emptyList()
        // Decode failures give an empty list, and entries with a blank id are removed.
        return runCatching {
            Json { ignoreUnknownKeys = true }.decodeFromString<List<WorkGroup>>(raw)
        }.getOrNull().orEmpty().filter { it.id.isNotBlank() }
    }

    /**
     * Written with the default Json settings; readWorkGroups tolerates unknown keys.
     */
    fun writeWorkGroups(groups: List<WorkGroup>) {
        sp.edit().putString(K_WORK_GROUPS, Json.encodeToString(groups)).apply()
    }

    fun writeCustomAgents(agents: List<Agent>) {
        // Only agents flagged custom are saved. Because readCustomAgents sets that flag, a
        // read-modify-write keeps every custom agent.
        val list = agents.filter { it.custom }
        val encoded = Json.encodeToString(list)
        sp.edit().putString(K_CUSTOM_AGENTS, encoded).apply()
    }

    // ---- Chat Agent 提示词（兼容旧名） ----
    fun readChatPrompt(): String = readAgentPrompt("chat")

    /**
     * Writes under the per-agent key "agent_prompt_chat", which from then on takes precedence over
     * chat_agent_prompt in readAgentPrompt.
     */
    fun writeChatPrompt(text: String) {
        writeAgentPrompt("chat", text)
    }

    fun readBackupEmail(): String = sp.getString(K_BACKUP_EMAIL, "") ?: ""
    /**
     * The address is trimmed before storing, so readBackupEmail never returns surrounding
     * whitespace.
     */
    fun writeBackupEmail(email: String) { sp.edit().putString(K_BACKUP_EMAIL, email.trim()).apply() }

    /** 首启引导是否完成。 */
    fun readOnboarded(): Boolean = sp.getBoolean(K_ONBOARDED, false)
    /**
     * Defaults to false, so a fresh install shows onboarding.
     */
    fun writeOnboarded(done: Boolean) { sp.edit().putBoolean(K_ONBOARDED, done).apply() }

    /** 云端账号会话。未登录 → null。 */
    fun readAccount(): CloudApi.Session? {
        val access = sp.getString(K_ACC_ACCESS, "") ?: ""
        val refresh = sp.getString(K_ACC_REFRESH, "") ?: ""
        val email = sp.getString(K_ACC_EMAIL, "") ?: ""
        val accExp = sp.getLong(K_ACC_EXPIRE, 0L)
        val refExp = sp.getLong(K_ACC_REFRESH_EXP, 0L)
        // A session needs both a refresh token and an email. A blank access token or zero expiry
        // times still produce a Session.
        if (refresh.isBlank() || email.isBlank()) return null
        // The member fields come from their own keys, which writeMember sets.
        return CloudApi.Session(
            access, refresh, accExp, refExp, email,
            memberNo = readMemberNo(),
            memberKind = readMemberKind(),
            memberTier = readMemberTier(),
        )
    }
    /**
     * null removes only the five session keys; the member keys remain until writeMember is called
     * with a blank number. The member fields of the Session are not written here.
     */
    fun writeAccount(s: CloudApi.Session?) {
        sp.edit().apply {
            if (s == null) {
                remove(K_ACC_ACCESS); remove(K_ACC_REFRESH); remove(K_ACC_EMAIL)
                remove(K_ACC_EXPIRE); remove(K_ACC_REFRESH_EXP)
            } else {
                putString(K_ACC_ACCESS, s.access)
                putString(K_ACC_REFRESH, s.refresh)
                putString(K_ACC_EMAIL, s.email)
                putLong(K_ACC_EXPIRE, s.accessExpiresAt)
                putLong(K_ACC_REFRESH_EXP, s.refreshExpiresAt)
            }
        }.apply()
    }

    /** 网关令牌；写入空值 → 移除。 */
    fun readGatewayToken(): String = sp.getString(K_GW_TOKEN, "") ?: ""
    /**
     * A null or blank token removes the key, so readGatewayToken returns "" afterwards.
     */
    fun writeGatewayToken(token: String?) {
        sp.edit().apply {
            if (token.isNullOrBlank()) remove(K_GW_TOKEN) else putString(K_GW_TOKEN, token)
        }.apply()
    }

    /** 会员快照；未设 → 空。编号为空时整组移除。 */
    fun readMemberNo(): String = sp.getString(K_M_NO, "") ?: ""
    fun readMemberKind(): String = sp.getString(K_M_KIND, "") ?: ""
    fun readMemberTier(): String = sp.getString(K_M_TIER, "") ?: ""
    fun writeMember(no: String?, kind: String?, tier: String?) {
        sp.edit().apply {
            // A blank number clears all three keys together. Otherwise a null kind or tier is
            // stored as "", so reads never see a missing tier next to a set number.
            if (no.isNullOrBlank()) { remove(K_M_NO); remove(K_M_KIND); remove(K_M_TIER) }
            else {
                putString(K_M_NO, no); putString(K_M_KIND, kind ?: "")
                putString(K_M_TIER, tier ?: "")
            }
        }.apply()
    }

    /** 公告磁盘缓存（原始 JSON）；空串不覆盖。 */
    fun readNoticeJson(): String = sp.getString(K_NOTICE, "") ?: ""
    fun writeNoticeJson(raw: String) {
        // A blank argument leaves the cached JSON in place instead of clearing it.
        if (raw.isBlank()) return
        sp.edit().putString(K_NOTICE, raw).apply()
    }

    /** 已关闭的公告 id；空串不覆盖。 */
    fun readNoticeDismissed(): String = sp.getString(K_NOTICE_OFF, "") ?: ""
    fun writeNoticeDismissed(id: String) {
        // Only one id is kept. A new non-blank id replaces the previous one, and a blank id
        // changes nothing.
        if (id.isBlank()) return
        sp.edit().putString(K_NOTICE_OFF, id).apply()
    }

    /** 把持久化的 name 安回枚举；缺失/未知 → 默认。 */
    private fun <T : Enum<T>> enumOf(name: String?, values: List<T>, fallback: T): T =
        values.firstOrNull { it.name == name } ?: fallback

    /**
     * These strings are the keys stored on disk. Renaming one makes earlier values unreadable, and
     * the reads then fall back to their defaults. ID_LEGACY is the id given to the channel built
     * from the relay keys.
     */
    private companion object {
        const val ID_LEGACY = "c_legacy"
        const val K_ACCENT = "accent_pick"
        const val K_ACC_ACCESS = "acc_access"
        const val K_ACC_EMAIL = "acc_email"
        const val K_ACC_EXPIRE = "acc_expire"
        const val K_ACC_REFRESH = "acc_refresh"
        const val K_ACC_REFRESH_EXP = "acc_refresh_exp"
        const val K_AGENT = "agent_index"
        const val K_AGENT_ID = "agent_id"
        const val K_AI_KEY = "ai_relay_api_key"
        const val K_AI_MODEL = "ai_relay_model"
        const val K_AI_MODELS = "ai_relay_models"
        const val K_AI_URL = "ai_relay_base_url"
        const val K_BACKUP_EMAIL = "backup_email"
        const val K_BBLUR = "backdrop_blur"
        const val K_BDIM = "backdrop_dim"
        const val K_BFEATHER = "backdrop_feather"
        const val K_BIMG = "backdrop_uri"
        const val K_CHANNELS = "ai_channels"
        const val K_CHAT_PROMPT = "chat_agent_prompt"
        const val K_CUSTOM_AGENTS = "custom_agents"
        const val K_DAILY = "daily_target"
        const val K_DEFAULT_PREFIX = "ai_default_"
        const val K_EBLUR = "editor_image_blur"
        const val K_EDIM = "editor_image_dim"
        const val K_EFEATHER = "editor_image_feather"
        const val K_EIMG = "editor_image_uri"
        const val K_ENC_A = "backup_enc_answer"
        const val K_ENC_MODE = "backup_enc_mode"
        const val K_ENC_P = "backup_enc_password"
        const val K_ENC_Q = "backup_enc_question"
        const val K_EPAPER = "editor_paper"
        const val K_FOCUS = "focus_mode"
        const val K_FONT = "body_font"
        const val K_GLASS_ALPHA = "glass_alpha"
        const val K_GW_TOKEN = "gw_token"
        const val K_INK = "ink_pick"
        const val K_LAYOUT = "pane_layout"
        const val K_MARGIN = "editor_margin"
        const val K_MODE = "theme_mode"
        const val K_M_KIND = "member_kind"
        const val K_M_NO = "member_no"
        const val K_M_TIER = "member_tier"
        const val K_NOTICE = "notice_json"
        const val K_NOTICE_OFF = "notice_dismissed"
        const val K_ONBOARDED = "onboarded"
        const val K_POPACITY = "paper_opacity"
        const val K_PROMPT_PREFIX = "agent_prompt_"
        const val K_SCALE = "reader_scale"
        const val K_SPACING = "body_spacing"
        const val K_STYLE = "editor_style"
        const val K_SURFACE = "surface_pick"
        const val K_TYPEWRITER = "typewriter"
        const val K_WORK_GROUPS = "work_groups"
    }
}
