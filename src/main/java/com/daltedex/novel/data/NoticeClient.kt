/*
 * Downloads notice.json with a single GET, decodes it into a Notice and returns it only when it is
 * usable; any failure or an unusable notice yields null.
 */
package com.daltedex.novel.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.Json

/**
 * 拉 notice.json。仅 java.net，失败（断网/非 200/解析失败）或公告不可用时返回 null。
 */
object NoticeClient {
    /**
     * Unknown keys in the server's JSON are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    const val FILE = "notice.json"

    /** JVM 属性 lezi.notice.base 可把默认地址指向别处（如本机的替身服务器）。 */
    fun fetch(base: String = System.getProperty("lezi.notice.base") ?: "https://notice.example"): Notice? {
        var conn: HttpURLConnection? = null
        return try {
            // A trailing slash is trimmed to avoid "//", and the millisecond timestamp makes each
            // URL unique so caches don't return a stale copy.
            val url = URL(base.trimEnd('/') + "/$FILE?t=" + System.currentTimeMillis())
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000
                readTimeout = 4000
                setRequestProperty("Cache-Control", "no-cache")
            }
            if (conn.responseCode != 200) return null
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // An unusable notice becomes null here.
            json.decodeFromString<Notice>(text).takeIf { it.usable }
        } catch (e: Throwable) {
            // Catching Throwable turns bad URLs, timeouts and parse errors alike into null.
            null
        } finally {
            conn?.disconnect()
        }
    }
}
