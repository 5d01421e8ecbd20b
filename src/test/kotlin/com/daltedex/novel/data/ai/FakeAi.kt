/*
 * Runs a local HttpServer on a free loopback port that answers chat completions as an SSE stream
 * and embeddings as JSON, so the AI code can be tested without a remote service. Each chat request
 * body is recorded in requests and answered with the reply at the same index. Embeddings call the
 * embed function once per input string. Tests create it inside use, so close stops the server.
 * base and relay are getters that read the bound port.
 */
package com.daltedex.novel.data.ai

import com.daltedex.novel.data.AiRelay
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Stand-in AI endpoint on 127.0.0.1 (port 0) for the tests. Chat request n gets replies[n] as the SSE
 * stream AiClient reads (content deltas, a usage frame, [DONE]); embeddings come from [embed].
 */
class FakeAi(
    private val replies: List<String> = emptyList(),
    private val embed: (String) -> List<Float> = { listOf(1f) },
) : AutoCloseable {
    /** Chat request bodies, in order. */
    val requests = mutableListOf<String>()
    // Counts embedding HTTP requests, not input strings, so a test can check how many round trips
    // the client made.
    var embedCalls = 0
    // Port 0 lets the OS choose a free port, so servers in different tests don't clash. A backlog
    // of 0 means the system default.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base get() = "http://127.0.0.1:${server.address.port}/v1"
    val relay get() = AiRelay(base, "test-key", "test-model")

    init {
        server.createContext("/v1/chat/completions") { ex ->
            val reply = synchronized(requests) { requests += read(ex); replies.getOrElse(requests.size - 1) { "" } }
            val sse = buildString {
                // Splits the reply into five-character content deltas so the client's streaming
                // concatenation is exercised. For example, a 12-character reply arrives as frames
                // of 5, 5 and 2.
                reply.chunked(5).forEach { piece ->
                    val frame = buildJsonObject {
                        put("choices", buildJsonArray { add(buildJsonObject { put("delta", buildJsonObject { put("content", piece) }) }) })
                    }
                    append("data: ").append(frame).append("\n\n")
                }
                // Every reply ends with this same usage frame before the terminator, which is why
                // tool loop tests expect TokenUsage(12, 3) per request.
                append("data: {\"choices\":[],\"usage\":{\"prompt_tokens\":12,\"completion_tokens\":3}}\n\n")
                append("data: [DONE]\n\n")
            }
            send(ex, sse)
        }
        server.createContext("/v1/embeddings") { ex ->
            embedCalls++
            val input = Json.parseToJsonElement(read(ex)).jsonObject["input"]!!.jsonArray
            val data = buildJsonArray {
                input.forEachIndexed { i, t ->
                    add(buildJsonObject {
                        put("index", i)
                        // Each vector is tagged with the index of its input, so the client can
                        // match results back to inputs.
                        put("embedding", JsonArray(embed(t.jsonPrimitive.content).map { JsonPrimitive(it) }))
                    })
                }
            }
            send(ex, buildJsonObject { put("data", data) }.toString())
        }
        server.start()
    }

    /** Content of the last user turn sent in chat request [n]. */
    fun lastUser(n: Int): String = Json.parseToJsonElement(requests[n]).jsonObject["messages"]!!.jsonArray
        .last { it.jsonObject["role"]!!.jsonPrimitive.content == "user" }.jsonObject["content"]!!.jsonPrimitive.content

    private fun read(ex: HttpExchange) = ex.requestBody.readBytes().toString(Charsets.UTF_8)

    private fun send(ex: HttpExchange, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The exact length is sent before the body, and closing the stream in use completes the
        // exchange.
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
