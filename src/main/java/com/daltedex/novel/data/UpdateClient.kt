/*
 * Checks a public update channel for newer APK builds and downloads the package. fetch and
 * fetchSince build a list of candidate sources: the passed base comes first, and the mirror is
 * added only when base equals BASE. They try each source in turn through fetchFrom or
 * fetchReleasesFrom, each of which opens one HttpURLConnection, requires HTTP 200 and parses the
 * body with the shared Json instance. download walks a list of URLs, hands each to downloadOne,
 * and deletes dest after a failure before trying the next. Every public call blocks on network
 * I/O.
 */
package com.daltedex.novel.data

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 乐子小说 · 公开 APK 更新通道：读取更新单（version.json / releases.json）并下载安装包。
 *
 * fetch()       把当前最新版读回来；fetchSince() 只取比已装版本新的，每条带 items 摘要。
 * download()    流式下载并回调进度，一条地址失败就换下一条。
 * 这些调用都会阻塞，别放在主线程。
 */
object UpdateClient {
    /** 主站点根；JVM 属性 lezi.update.base 可指向别处（如本机的替身服务器）。 */
    val BASE: String = System.getProperty("lezi.update.base") ?: ""
    /** 默认主页地址。 */
    const val HOMEPAGE = ""
    /** 公开更新单的文件名。 */
    const val MANIFEST = "version.json"

    /** 备源分享码。 */
    private const val MIRROR_CODE = ""

    /** 备用源。 */
    private const val MIRROR_BASE = "https://apk-mirror.example"

    /**
     * Shared by both parsers, which only call parseToJsonElement and then pick fields out by key.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 从候选站点里挨个试 version.json，第一个成功的拿走；全失败就抛最后一个错误。 */
    fun fetch(base: String = BASE): RemoteVersion {
        val attempts = mutableListOf(base.trimEnd('/') to "")          // 先试传入的 base
        // The comparison uses the untrimmed string, so a base equal to BASE, even if passed
        // explicitly, still adds the mirror, while any other base is tried alone.
        if (base == BASE) {
            attempts.add(MIRROR_BASE to MIRROR_CODE)                // 默认 base 时再试备源
        }
        var lastErr: Exception? = null
        for ((b, code) in attempts) {
            // runCatching also captures Errors. The cast on the next line turns those into null,
            // which overwrites lastErr with null for that attempt.
            val res = runCatching { fetchFrom(b, code) }
            if (res.isSuccess) return res.getOrThrow()
            lastErr = res.exceptionOrNull() as? Exception
        }
        // Reached only when every attempt failed. The fallback message is used when the last
        // captured failure was not an Exception.
        throw lastErr ?: IllegalStateException("拿不到版本清单")
    }

    /** 只拉 [code] 大于 [installedCode] 的更新单版本（每条带 items 摘要）。
     *  按顺序试各源，第一家成功响应就用它（哪怕是空数组）；都失败返回空列表。 */
    fun fetchSince(installedCode: Int, base: String = BASE): List<ReleasedVersion> {
        val attempts = mutableListOf(base.trimEnd('/') to "")          // 先试传入的 base
        if (base == BASE) {
            attempts.add(MIRROR_BASE to MIRROR_CODE)
        }
        for ((b, code) in attempts) {
            val res = runCatching { fetchReleasesFrom(b, code, installedCode) }
            // A source that answers with an empty list still counts as success, so later sources
            // are not tried.
            if (res.isSuccess) return res.getOrNull()!!
        }
        // Failures are not rethrown, so an empty result covers both "no newer version" and "no
        // source reachable".
        return emptyList()
    }

    private fun fetchReleasesFrom(base: String, shareCode: String, installedCode: Int): List<ReleasedVersion> {
        // 带上时间戳防缓存，有分享码时一并附上。
        val bust = buildString {
            // The current millisecond timestamp makes each request URL distinct, so intermediate
            // caches miss. A non-blank share code is appended as a second query parameter.
            append("?t=").append(System.currentTimeMillis())
            if (shareCode.isNotBlank()) append("&sharecode=").append(shareCode)
        }
        val url = base.trimEnd('/') + "/releases.json$bust"
        val conn = URL(url).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"; connectTimeout = 10_000; readTimeout = 15_000
                setRequestProperty("Cache-Control", "no-cache")
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP $code")
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // A body that is valid JSON but not an array also fails here, because jsonArray throws
            // on an object.
            val arr = runCatching { json.parseToJsonElement(text).jsonArray }
                .getOrElse { throw IllegalStateException("记录格式不对") }
            // el.jsonObject throws if an element is not an object, and that exception escapes
            // mapNotNull and fails the whole source. Surviving entries are sorted newest first.
            arr.mapNotNull { el ->
                val o = el.jsonObject
                // code may be a JSON number or a quoted string, since content returns the raw text
                // either way. A missing or non-integer code drops only that entry.
                val vc = o["code"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@mapNotNull null
                // With installedCode 5, entries coded 4 and 5 are dropped and entries coded 6 and
                // 7 are kept.
                if (vc <= installedCode) return@mapNotNull null        // 只报装上那版之后的
                // Non-primitive items are skipped via jsonPrimitiveOrNullContent. A missing items
                // key gives an empty list, but a non-array items value throws.
                ReleasedVersion(
                    code = vc,
                    name = o["version"]?.jsonPrimitive?.content.orEmpty(),
                    title = o["title"]?.jsonPrimitive?.content.orEmpty(),
                    items = o["items"]?.jsonArray
                        ?.mapNotNull { it.jsonPrimitiveOrNullContent() }
                        .orEmpty(),
                )
            }.sortedByDescending { it.code }
        } finally {
            // Runs on success and failure alike, so the connection is released even when parsing
            // throws.
            conn.disconnect()
        }
    }

    /** 不是字符串类元素时返回 null。 */
    private fun JsonElement.jsonPrimitiveOrNullContent(): String? =
        runCatching { jsonPrimitive.content }.getOrNull()

    /** 从单个源拉一次 version.json；出错直接抛，由 fetch 换下一个源。 */
    private fun fetchFrom(base: String, shareCode: String): RemoteVersion {
        val bust = buildString {
            append("?t=").append(System.currentTimeMillis())
            if (shareCode.isNotBlank()) append("&sharecode=").append(shareCode)
        }
        // trimEnd ensures a base ending in '/' still yields a single slash before the manifest
        // name.
        val manifestUrl = base.trimEnd('/') + "/$MANIFEST$bust"
        val conn = URL(manifestUrl).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 15_000
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP $code")
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            val obj = runCatching { json.parseToJsonElement(text).jsonObject }
                .getOrElse { throw IllegalStateException("版本文件格式不对") }

            // versionCode 和 url 必须有；urls 可列出多条下载地址，没有就只用 url。
            val versionCode = obj["versionCode"]?.jsonPrimitive?.content
                ?.trim()?.toIntOrNull()
                ?: throw IllegalStateException("版本文件里没有 versionCode")
            // The check admits both http and https and runs on the trimmed value.
            val url = obj["url"]?.jsonPrimitive?.content?.trim().orEmpty()
            if (!url.startsWith("http")) {
                throw IllegalStateException("")
            }
            // One malformed urls entry, such as a nested object, discards the whole urls list
            // rather than just that entry. Entries that do not start with http are filtered out
            // afterwards.
            val urls = runCatching {
                obj["urls"]?.jsonArray
                    ?.map { it.jsonPrimitive.content.trim() }
                    ?.filter { it.isNotEmpty() }
                    ?: emptyList()
            }.getOrElse { emptyList() }.filter { it.startsWith("http") }

            // urls falls back to a one-element list holding url, so download always gets at least
            // one address from here. size 0 and an empty md5 mean the manifest gave none, and a
            // blank or missing homepage becomes HOMEPAGE.
            RemoteVersion(
                code = versionCode,
                name = obj["versionName"]?.jsonPrimitive?.content?.trim().orEmpty(),
                notes = obj["notes"]?.jsonPrimitive?.content?.trim().orEmpty(),
                url = url,
                // 只要求 url 是 http 开头；size 和校验值缺了也不阻塞。
                size = obj["size"]?.jsonPrimitive?.content?.trim()?.toLongOrNull() ?: 0L,
                md5 = obj["md5"]?.jsonPrimitive?.content?.trim().orEmpty(),
                urls = if (urls.isNotEmpty()) urls else listOf(url),
                homepage = obj["homepage"]?.jsonPrimitive?.content?.trim()
                    ?.ifBlank { HOMEPAGE } ?: HOMEPAGE,
            )
        } catch (e: UnknownHostException) {
            // Only these three network exceptions are rewrapped. Other IOExceptions and the
            // IllegalStateExceptions thrown above pass through unchanged to fetch.
            throw IllegalStateException("连不上更新服务器 —— 检查网络", e)
        } catch (e: SocketTimeoutException) {
            throw IllegalStateException("", e)
        } catch (e: SSLException) {
            throw IllegalStateException("HTTPS 握手失败 —— 证书可能有问题", e)
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 流式下载 APK，按顺序试 [urls]，一条失败就删掉写了一半的文件换下一条。
     * @param onProgress (已下载, 总大小) 回调，总大小可能是 -1。
     * @return 写到的 [dest] 文件；全部失败抛 IllegalStateException（带最后一条错误信息）。
     */
    fun download(
        urls: List<String>,
        dest: File,
        onProgress: (read: Long, total: Long) -> Unit,
    ): File {
        var lastErr: String? = null
        // URLs are tried first to last, and the first complete download returns at once.
        for (u in urls) {
            try {
                return downloadOne(u, dest, onProgress)
            } catch (e: Exception) {
                lastErr = e.message.orEmpty()
                // Every attempt writes to the same dest, so the partial file from one URL is
                // removed before the next. A failed delete is ignored.
                runCatching { dest.delete() }  // 炸了就清垃圾
            }
        }
        // With an empty urls list, lastErr stays null and the fallback message is used.
        throw IllegalStateException(lastErr ?: "没有一个下载地址能用")
    }

    private fun downloadOne(
        url: String,
        dest: File,
        onProgress: (read: Long, total: Long) -> Unit,
    ): File {
        // Creates missing parent directories. If that fails, the error surfaces when
        // FileOutputStream opens dest.
        dest.parentFile?.mkdirs()
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Accept", "application/octet-stream")
            }
            val code = conn.responseCode
            // 206 is accepted alongside 200. FileOutputStream truncates dest, so the body is
            // always written from offset zero.
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                throw IllegalStateException("$code")
            }
            // This is -1 when the server sends no length, and that value reaches onProgress
            // unchanged.
            val total = conn.contentLengthLong
            var read = 0L
            var lastReport = 0L
            conn.inputStream.use { input ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        // read returns -1 at end of stream, and 0 is treated as the end too.
                        if (n <= 0) break
                        out.write(buf, 0, n)
                        read += n
                        // 每 128KB 上报一次，别刷 UI。
                        if (read - lastReport >= 128 * 1024) {
                            // When every read fills the 64 KB buffer, reports fire at 128 KB, 256
                            // KB and so on. The call after the loop covers the remainder.
                            lastReport = read
                            onProgress(read, total)
                        }
                    }
                    out.flush()
                }
            }
            // Fires once more after the streams close, including for an empty body, before the
            // zero-byte check.
            onProgress(read, total)
            // A zero-length body fails this URL, and download then deletes the empty file and
            // moves on.
            if (read <= 0L) {
                throw IllegalStateException("下到 0 字节 —— 地址可能不对")
            }
            return dest
        } catch (e: UnknownHostException) {
            // Other exceptions propagate as they are, and download keeps only their message.
            throw IllegalStateException("连不上下载地址 —— 检查网络", e)
        } finally {
            conn.disconnect()
        }
    }
}
