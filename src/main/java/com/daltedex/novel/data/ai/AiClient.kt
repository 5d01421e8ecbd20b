/*
 * Sends chat and embedding requests to an OpenAI-compatible HTTP service using plain
 * HttpURLConnection and kotlinx JSON trees. streamChat posts the conversation with streaming on,
 * reads server-sent event lines, passes each content fragment to onDelta while building the full
 * reply, then reports token usage through onUsage before returning the text. embed posts a batch
 * of texts and puts the returned vectors back in input order by each item's index. Both methods
 * record outcome and elapsed time through AiLog for the errors they catch, and disconnect in
 * finally.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.TokenUsage
import com.daltedex.novel.data.estimateTokens
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * OpenAI 兼容协议（/chat/completions，SSE 流）。
 */
object AiClient {

    /**
     * Shared by both methods to encode request bodies and to parse replies into raw JSON trees.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** 流式 + 真实 token 用量。onDelta 每来一段正文就回调一次；usage 从 SSE 帧里读，
     *  没拿到才退回字数估算（并标记为估算）。 */
    fun streamChat(
        baseUrl: String, apiKey: String, model: String, turns: List<ChatTurn>,
        onDelta: (String) -> Unit,
        onUsage: (TokenUsage) -> Unit = {},
    ): String {
        // Trimming and dropping trailing slashes means a base ending in "/" or "//" gives the same
        // endpoint as one without.
        val endpoint = baseUrl.trim().trimEnd('/') + "/chat/completions"
        val body = buildJsonObject {
            put("model", model.trim())
            put("stream", true)
            // Turns keep their list order, so the server sees the conversation in the order the
            // caller built it.
            put("messages", JsonArray(turns.map { t: ChatTurn ->
                buildJsonObject {
                    put("role", t.role)
                    put("content", t.content)
                }
            }))
        }
        val payload = json.encodeToString(JsonObject.serializer(), body)
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        val started = System.currentTimeMillis()
        val sentMessages = turns.size
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                // This limit applies to each wait for data, not the whole stream, so a long reply
                // that keeps sending is not cut off.
                readTimeout = 60_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${apiKey.trim()}")
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "text/event-stream")
            }
            // The body must be fully written before responseCode is read, since reading the code
            // completes the request.
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // The error body is cut to 300 characters; with no error stream the message is
                // just "HTTP 401" or similar.
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(300).orEmpty()
                throw IllegalStateException("HTTP $code" + if (err.isNotBlank()) " · $err" else "")
            }
            val out = StringBuilder()
            var usage: TokenUsage? = null
            conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var line = reader.readLine()
                while (line != null) {
                    // Only "data:" lines are handled; blank separators and other SSE fields are
                    // skipped.
                    if (line.startsWith("data:")) {
                        val chunk = line.removePrefix("data:").trim()
                        if (chunk != "[DONE]") {
                            // usage 可能出现在任一帧的顶层，取最后读到的那份
                            runCatching {
                                val root = json.parseToJsonElement(chunk).jsonObject
                                root["usage"]?.let { u ->
                                    val uo = u.jsonObject
                                    val p = uo["prompt_tokens"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
                                    val c = uo["completion_tokens"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
                                    if (p > 0 || c > 0) usage = TokenUsage(p, c, false)
                                }
                            }
                            // Only the first choice's delta content is used; a JSON null content,
                            // or a frame without choices, yields null and adds nothing.
                            val delta = runCatching {
                                json.parseToJsonElement(chunk).jsonObject["choices"]
                                    ?.jsonArray?.firstOrNull()?.jsonObject
                                    ?.get("delta")?.jsonObject
                                    ?.get("content")?.takeIf { it !is JsonNull }?.jsonPrimitive?.content
                            }.getOrNull()
                            // Empty fragments are skipped, so onDelta never receives an empty
                            // string.
                            if (!delta.isNullOrEmpty()) {
                                out.append(delta)
                                onDelta(delta)
                            }
                        } else {
                            // "[DONE]" stops reading early; without it the loop runs until the
                            // stream ends.
                            break
                        }
                    }
                    line = reader.readLine()
                }
            }
            // An empty reply is treated as an error; this exception is caught below, logged and
            // rethrown.
            if (out.isEmpty()) throw IllegalStateException("模型没有返回任何内容 —— 检查模型名是否有效")
            // 没拿到真实 usage → 字数估算兜底
            val finalUsage = usage ?: TokenUsage(
                estimateTokens(turns.joinToString("") { it.content }),
                estimateTokens(out.toString()), true,
            )
            onUsage(finalUsage)
            AiLog.log(endpoint, model, sentMessages, true, "回复 ${out.length} 字", System.currentTimeMillis() - started)
            return out.toString()
        } catch (e: IllegalStateException) {
            AiLog.log(endpoint, model, sentMessages, false, e.message ?: "失败", System.currentTimeMillis() - started)
            throw e
        } catch (e: UnknownHostException) {
            AiLog.log(endpoint, model, sentMessages, false, "连不上中转站", System.currentTimeMillis() - started)
            throw IllegalStateException("连不上中转站 —— 检查地址或网络", e)
        } catch (e: SocketTimeoutException) {
            AiLog.log(endpoint, model, sentMessages, false, "超时", System.currentTimeMillis() - started)
            throw IllegalStateException("请求超时 —— 网络不稳或模型响应太慢", e)
        } catch (e: SSLException) {
            AiLog.log(endpoint, model, sentMessages, false, "HTTPS 失败", System.currentTimeMillis() - started)
            throw IllegalStateException("HTTPS 握手失败 —— 确认中转站地址正确", e)
        } finally {
            // Runs on success and on every thrown path.
            conn.disconnect()
        }
    }

    /**
     * 把一批文本向量化（OpenAI 兼容 /embeddings）。
     */
    fun embed(baseUrl: String, apiKey: String, model: String, texts: List<String>): List<FloatArray> {
        // An empty batch returns at once, with no request and no log entry.
        if (texts.isEmpty()) return emptyList()
        // Thrown before the try block, so this case is not logged.
        if (model.isBlank()) throw IllegalStateException("嵌入通道还没选模型")
        val endpoint = baseUrl.trim().trimEnd('/') + "/embeddings"
        val body = buildJsonObject {
            put("model", model.trim())
            put("input", JsonArray(texts.map { JsonPrimitive(it) }))
        }
        val payload = json.encodeToString(JsonObject.serializer(), body)
        val conn = URL(endpoint).openConnection() as HttpURLConnection
        val started = System.currentTimeMillis()
        try {
            conn.apply {
                requestMethod = "POST"
                connectTimeout = 10_000
                // Shorter than the chat limit because the whole reply is read in one go.
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer ${apiKey.trim()}")
                setRequestProperty("Content-Type", "application/json")
            }
            conn.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() }?.take(300).orEmpty()
                throw IllegalStateException("HTTP $code" + if (err.isNotBlank()) " · $err" else "")
            }
            val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A reply without a "data" array usually means a chat model was chosen.
            val dataArr = json.parseToJsonElement(text).jsonObject["data"]?.jsonArray
                ?: throw IllegalStateException("这个模型没返回嵌入 —— 确认它是嵌入模型，不是对话模型")
            // One slot per input text, filled by the index each item reports.
            val out = arrayOfNulls<FloatArray>(texts.size)
            dataArr.forEach { el ->
                val o = el.jsonObject
                // A missing or unparseable index counts as 0, out-of-range indices are dropped,
                // and a repeated index keeps the last vector. With three texts and items indexed
                // 2, 0, 1, each vector lands back at its own input position.
                val idx = o["index"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
                val arr = o["embedding"]?.jsonArray ?: return@forEach
                if (idx in texts.indices) {
                    out[idx] = FloatArray(arr.size) { arr[it].jsonPrimitive.content.toFloat() }
                }
            }
            // The number in the message is how many are missing: five texts with three filled
            // reports 2.
            if (out.any { it == null }) {
                throw IllegalStateException("嵌入只返回了 ${texts.size - out.count { it != null }} 条中的一部分")
            }
            // first() cannot be null here because the batch is non-empty and every slot was
            // checked; the logged dimension comes from the first vector only.
            AiLog.log(endpoint, model, texts.size, true, "嵌入 ${texts.size} 条 · 维度 ${out.first()!!.size}", System.currentTimeMillis() - started)
            return out.map { it!! }
        } catch (e: IllegalStateException) {
            AiLog.log(endpoint, model, texts.size, false, e.message ?: "失败", System.currentTimeMillis() - started)
            throw e
        } catch (e: Exception) {
            AiLog.log(endpoint, model, texts.size, false, "嵌入请求失败", System.currentTimeMillis() - started)
            throw IllegalStateException("嵌入请求失败：${e.message ?: "未知错误"}", e)
        } finally {
            conn.disconnect()
        }
    }
}
