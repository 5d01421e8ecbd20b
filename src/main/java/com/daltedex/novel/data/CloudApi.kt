/*
 * Talks to the cloud account server over HTTP with JSON bodies, covering sign-up, login, token
 * refresh, logout, the model list and the account profile. Every public call goes through request,
 * which picks GET or POST by whether a body is given, adds a bearer token when one is passed, and
 * folds HTTP errors and thrown exceptions into Result.Fail. Auth replies then pass through
 * toSession, while models and me map their own fields. Session.usable tells a caller when access
 * must be refreshed first.
 */
package com.daltedex.novel.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 官方云的账号通道：注册 / 登录 / 续签 / 登出 + 云模型列表 + 个人中心。
 *
 * 错误文案直接透传服务器的 `error` 字段：它已经是中文、可以原样给用户看了。
 */
object CloudApi {

    /** 服务器地址。后面要换就只改这一处；JVM 属性 lezi.cloud.base 可指向别处（如本机的替身服务器）。 */
    val BASE: String = System.getProperty("lezi.cloud.base") ?: "https://api.cloud.example/app"

    /**
     * Same string as BASE unless the JVM property lezi.cloud.chat names another, so changing BASE
     * moves this address too.
     */
    val chatUrl: String = System.getProperty("lezi.cloud.chat") ?: BASE

    /**
     * 登录后拿到的东西。refresh 用来换新的 access。
     *
     * 过期时间和本机时钟（{@code System.currentTimeMillis}）比较。
     */
    data class Session(
        val access: String,
        val refresh: String,
        val accessExpiresAt: Long,
        val refreshExpiresAt: Long,
        val email: String,
        /** 会员号。 */
        val memberNo: String = "",
        val memberKind: String = "",
        val memberTier: String = "",
    ) {
        /** access 还能撑一分钟以上就算可用，否则得先去换一个。 */
        fun usable(now: Long = System.currentTimeMillis()): Boolean =
            access.isNotBlank() && now < accessExpiresAt - 60_000
    }

    /** 我的套餐额度：今日消耗 / 日额度。 */
    data class Profile(
        val email: String,
        val memberNo: String,
        val memberKind: String,
        val memberTier: String,
        val todayTokens: Long,
        val dailyLimit: Long,
    )

    /** 云侧可用模型。 */
    data class CloudModel(val id: String, val kind: String)

    /** 一次请求的结果。网络 / 业务错误归一成 Fail，调用方只认文案。 */
    sealed interface Result<out T> {
        data class Ok<T>(val value: T) : Result<T>
        /**
         * Status stays 0 when there is no HTTP status to report: connection failures, and a 2xx
         * auth reply that lacked tokens.
         */
        data class Fail(val message: String, val status: Int = 0) : Result<Nothing>
    }

    suspend fun register(email: String, password: String): Result<Session> {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        // The trimmed email becomes the Session email only when the server's user object has none.
        return post("/api/auth/register", body).toSession(email.trim())
    }

    suspend fun login(email: String, password: String): Result<Session> {
        val body = JSONObject().put("email", email.trim()).put("password", password)
        return post("/api/auth/login", body).toSession(email.trim())
    }

    /** 用 refresh 换一对新 session。 */
    suspend fun refresh(refresh: String): Result<Session> {
        val body = JSONObject().put("refresh", refresh)
        // With no fallback email, the new Session's email is empty unless the server sends
        // user.email, so a caller wanting to keep the email must carry it over.
        return post("/api/auth/refresh", body).toSession("")
    }

    /** 登出。失败也不抛。 */
    suspend fun logout(access: String, refresh: String) {
        // The outcome is discarded. Network errors already come back from request as Fail rather
        // than being thrown.
        runCatching { request("/api/auth/logout", JSONObject().put("refresh", refresh), access) }
    }

    /** 这台设备能用的云模型。 */
    suspend fun models(access: String): Result<List<CloudModel>> =
        request("/api/models", body = null, token = access).let { r ->
            when (r) {
                is Result.Fail -> r
                is Result.Ok -> {
                    // A missing models array gives an empty Ok list, not a failure.
                    val arr = r.value.optJSONArray("models")
                    val list = buildList {
                        for (i in 0 until (arr?.length() ?: 0)) {
                            // Entries that are not objects, or that have blank ids, are skipped.
                            // For example, [{"id":"a"}, 3, {"id":""}] yields one model "a" with
                            // kind "".
                            val o = arr!!.optJSONObject(i) ?: continue
                            val id = o.optString("id") ?: ""
                            if (id.isNotBlank()) add(CloudModel(id, o.optString("kind") ?: ""))
                        }
                    }
                    Result.Ok(list)
                }
            }
        }

    /** 个人中心：额度 + 会员号 + 今日消耗。 */
    suspend fun me(access: String): Result<Profile> {
        val r = request("/api/me", body = null, token = access)
        if (r is Result.Fail) return r
        // Only Ok can reach here after the Fail check, so the cast cannot fail.
        val j = (r as Result.Ok).value
        // Absent fields become empty strings and zero counts rather than errors.
        return Result.Ok(Profile(
            email = j.optString("email"),
            memberNo = j.optString("memberNo"),
            memberKind = j.optString("memberKind"),
            memberTier = j.optString("memberTier"),
            todayTokens = j.optLong("todayTokens", 0),
            dailyLimit = j.optLong("dailyLimit", 0),
        ))
    }

    // ---- 内部：登录/注册这类接口的响应都长一个样 ----

    private fun Result<JSONObject>.toSession(fallbackEmail: String): Result<Session> {
        // A failure passes through unchanged, keeping its message and status.
        if (this is Result.Fail) return this
        val j = (this as Result.Ok).value
        val access = j.optString("access")
        val refresh = j.optString("refresh")
        // A 2xx reply without both tokens still counts as a failure.
        if (access.isBlank() || refresh.isBlank()) return Result.Fail("服务器没返回登录凭证")
        val user = j.optJSONObject("user") ?: JSONObject()
        // Missing expiries become 0. That makes usable() false at once, since now < 0 - 60000
        // never holds for a real clock.
        return Result.Ok(Session(
            access = access,
            refresh = refresh,
            accessExpiresAt = j.optLong("accessExpiresAt", 0),
            refreshExpiresAt = j.optLong("refreshExpiresAt", 0),
            email = user.optString("email").ifBlank { fallbackEmail },
            memberNo = user.optString("memberNo"),
            memberKind = user.optString("memberKind"),
            memberTier = user.optString("memberTier"),
        ))
    }

    private suspend fun post(path: String, body: JSONObject): Result<JSONObject> =
        request(path, body, null)

    /**
     * 单次请求。body 为 null 走 GET，否则 POST。
     *
     * 非 2xx 归成 Fail，文案由 explain 给；连不上也归成 Fail。
     */
    private suspend fun request(path: String, body: JSONObject?, token: String?): Result<JSONObject> =
        withContext(Dispatchers.IO) {
            // Declared outside try so finally can disconnect even when setup throws.
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(BASE + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = if (body == null) "GET" else "POST"
                    connectTimeout = TIMEOUT_MS
                    readTimeout = TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "LeziNovel-Android")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // The body is written before responseCode is read, because reading the
                        // code sends the request. use closes the stream.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
                val status = conn.responseCode
                // errorStream can be null for an error status with no body, which leaves text
                // empty.
                val stream = if (status in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // An empty or non-JSON body becomes an empty object. explain then falls back to
                // the status text, and a 2xx reply yields Ok with no fields.
                val json = runCatching {
                    JSONObject(text)
                }.getOrElse { JSONObject() }
                if (status in 200..299) Result.Ok(json)
                else Result.Fail(explain(status, json), status)
            } catch (e: Exception) {
                // Any exception, including timeouts, becomes Fail with status 0 and the
                // exception's simple class name appended.
                Result.Fail("连不上服务器，检查一下网络（${e.javaClass.simpleName}）")
            } finally {
                // Runs on every path: success, HTTP error or exception.
                conn?.disconnect()
            }
        }

    /** 服务器给了 error 就原样用；没给就按状态码给个人话。 */
    internal fun explain(status: Int, json: JSONObject): String =
        json.optString("error").ifBlank {
            // Used only when the server gave no error text. For example, 503 gives the
            // server-unavailable text with 503, while 404 gives the generic HTTP 404 text.
            when (status) {
                401 -> "邮箱或密码不对"
                403 -> "这个账号现在不能用"
                409 -> "这个邮箱已经注册过了，直接登录"
                429 -> "试得太频繁了，等一会儿再试"
                in 500..Int.MAX_VALUE -> "服务器暂时不可用（$status）"
                else -> "出错了（HTTP $status）"
            }
        }

    /**
     * In milliseconds, applied separately to connect and to read.
     */
    private const val TIMEOUT_MS = 20_000
}
