/*
 * Lists the model ids an OpenAI-compatible relay exposes, through one blocking GET with a bearer
 * key. The JSON "data" array is parsed into distinct, non-blank ids, and each outcome is logged to
 * AiLog with its elapsed time. Unknown-host, timeout, TLS and content errors all surface as
 * IllegalStateException with a readable message. The connection is closed in finally on every
 * path.
 */
package com.daltedex.novel.data

import com.daltedex.novel.data.ai.AiLog
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 中转站客户端。
 * 只用 models 这一个端点。标准 OpenAI 兼容接口：GET {baseUrl}/models
 */
object AiRelayClient {

    /** GET {baseUrl}/models 列出模型 id。失败抛 IllegalStateException（带中文人话）。 */
    fun fetchModels(baseUrl: String, apiKey: String): List<String> {
        val url = baseUrl.trim().trimEnd('/') + "/models"
        val t0 = System.currentTimeMillis()
        val conn = (URL(url).openConnection() as HttpURLConnection)
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Authorization", "Bearer " + apiKey.trim())
            conn.setRequestProperty("Accept", "application/json")

            val code = conn.responseCode
            if (code != 200) {
                // errorStream may be null, and the body is cut to 200 characters to keep the
                // message short.
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(200).orEmpty()
                error("HTTP $code" + if (err.isNotBlank()) " · $err" else "")
            }
            val raw = conn.inputStream.bufferedReader().use { it.readText() }
            // Bodies that are not JSON objects become a readable error; a missing "data" field
            // gives null and reaches the second error.
            val arr = runCatching { Json.parseToJsonElement(raw).jsonObject["data"]?.jsonArray }
                .getOrElse { error("响应不是 JSON 对象 —— 确认这是 OpenAI 兼容接口") }
                ?: error("响应里没有 data 字段 —— 确认这是 OpenAI 兼容接口")
            // Entries that are not objects or have no id are dropped instead of failing the whole
            // list; distinct keeps the first-seen order.
            val ids = arr.mapNotNull { runCatching { it.jsonObject["id"]?.jsonPrimitive?.content }.getOrNull() }
                .filter { it.isNotBlank() }
                .distinct()
            if (ids.isEmpty()) error("模型列表是空的 —— 检查地址和 Key 是否正确")
            AiLog.log(url, "(models)", 0, true, "${ids.size} 个模型", System.currentTimeMillis() - t0)
            return ids
        } catch (e: UnknownHostException) {
            AiLog.log(url, "(models)", 0, false, "连不上", System.currentTimeMillis() - t0)
            throw IllegalStateException("连不上这个地址 —— 检查中转站 URL", e)
        } catch (e: SocketTimeoutException) {
            AiLog.log(url, "(models)", 0, false, "超时", System.currentTimeMillis() - t0)
            throw IllegalStateException("连接超时 —— 检查网络或换个地址", e)
        } catch (e: SSLException) {
            AiLog.log(url, "(models)", 0, false, "HTTPS 失败", System.currentTimeMillis() - t0)
            throw IllegalStateException("HTTPS 握手失败 —— 确认地址以 https:// 开头且证书有效", e)
        } catch (e: IllegalStateException) {
            AiLog.log(url, "(models)", 0, false, e.message ?: "失败", System.currentTimeMillis() - t0)
            throw e
        } finally {
            conn.disconnect()
        }
    }
}
