/*
 * Finds the library text passages most similar to a query by comparing embedding vectors.
 * Non-image items are split into chunks, and any chunk without a cached vector for the model is
 * embedded in batches; on the first batch the query is embedded too. The shared map `vectors`
 * holds entries for every model, keyed by "model|chunk key". When a directory is given, that
 * model's file is loaded before the lookup and written back after new embeddings. Results are
 * ranked by cosine score, with a limit on hits per book.
 */
package com.daltedex.novel.data.ai.rag

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind
import com.daltedex.novel.data.ai.AiClient
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt

/**
 * 应用内的书库资料（文本 / 小说）向量检索（本地 RAG）。
 *
 * 向量按"模型 + 片段 key"缓存，已嵌过的片段不再重复调用接口；每次最多处理 [MAX_BATCHES]
 * 个小批，若返回与请求数量对不齐则本轮停止，从不写入对不上的向量。本轮已嵌入的向量
 * 落盘缓存，下次加载后继续补齐缺失的片段。
 */
object LibRag {

    /**
     * A result for one passage. The score is the cosine similarity between the query vector and
     * the chunk vector.
     */
    data class Hit(val itemId: String, val text: String, val score: Double)

    private const val TOP_K = 6
    /**
     * Caps hits from any single book, so one book cannot fill all TOP_K slots.
     */
    private const val PER_ITEM = 2
    private const val BATCH = 16
    private const val MAX_BATCHES = 4   // 每次触发最多嵌入 64 段

    // key -> 向量。key = 模型名 + '|' + 片段 key。
    private val vectors = ConcurrentHashMap<String, FloatArray>()
    /**
     * Records models whose file load was already attempted. It is read and written under ioLock in
     * load.
     */
    private val loadedModels = HashSet<String>()
    private const val MAGIC = 0x4C524147    // "LRAG"
    /**
     * Files larger than this are skipped rather than read.
     */
    private const val MAX_FILE_BYTES = 8L * 1024 * 1024
    private val ioLock = Any()

    /** 在候选书籍内做向量检索；不可用（无嵌入模型/无可索引片段/嵌入失败/无可比向量）返回 null。 */
    fun search(
        query: String,
        items: List<LibItem>,
        bodyOf: (LibItem) -> String,            // 取每本书的正文；空白时用 item.text
        baseUrl: String,
        apiKey: String,
        model: String,
        dir: File? = null,                      // 向量落盘目录；有则跨进程复用，没有只用内存
    ): List<Hit>? {
        val q = query.trim()
        if (q.isEmpty() || items.isEmpty()) return null
        if (model.isBlank()) return null
        val texts = items.filter { it.kindOf != LibKind.IMAGE }
        if (texts.isEmpty()) return null

        val chunks = ArrayList<Chunk>(texts.size * 4)
        for (item in texts) {
            val title = item.title.ifBlank { item.display }
            val body = bodyOf(item).ifBlank { item.text }
            chunks += Chunking.split(item.id, title, body)
        }
        if (chunks.isEmpty()) return null

        var qVec: FloatArray? = null
        if (dir != null) load(dir, model)
        // Runs after load, so vectors read from disk count as present and are not embedded again.
        val missing = chunks.filter { vectors[keyOf(model, it)] == null }
        if (missing.isNotEmpty()) {
            // A round embeds at most 64 chunks. With 100 missing chunks this gives four batches of
            // 16, and the other 36 are left for a later call.
            val batches = missing.take(BATCH * MAX_BATCHES).chunked(BATCH)
            var embedded = 0
            for ((b, group) in batches.withIndex()) {
                // 第一批顺带嵌入查询本身，省一次调用
                val inputs = if (b == 0) group.map { it.text } + q else group.map { it.text }
                val vecs = runCatching { AiClient.embed(baseUrl, apiKey, model, inputs) }.getOrNull()
                // A failed call or a count mismatch ends the round. Batches already stored stay
                // cached, but if this was batch 0, qVec stays null.
                if (vecs == null || vecs.size != inputs.size) break
                group.forEachIndexed { i, c -> vectors[keyOf(model, c)] = vecs[i] }
                if (b == 0) qVec = vecs.last()
                embedded += group.size
            }
            // 本轮已嵌入的向量落盘，下次加载后复用。
            if (dir != null && embedded > 0) persist(dir, model)
        }
        // This fallback embeds the query alone when nothing was missing or when the first batch
        // failed.
        val qv = qVec ?: runCatching { AiClient.embed(baseUrl, apiKey, model, listOf(q)).firstOrNull() }
            .getOrNull() ?: return null

        data class Scored(val item: Chunk, val score: Double)
        val scored = chunks.mapNotNull { c ->
            val v = vectors[keyOf(model, c)] ?: return@mapNotNull null
            /**
             * Skips vectors whose length differs from the query vector, so cosine never indexes
             * past either array.
             */
            if (v.size != qv.size) return@mapNotNull null
            Scored(c, cosine(qv, v))
        }.takeIf { it.isNotEmpty() } ?: return null

        val hits = ArrayList<Hit>(TOP_K)
        val perItem = HashMap<String, Int>()
        // Picks greedily in descending score order. For A .9, A .8, A .7, B .6 the result is A .9,
        // A .8, B .6.
        for (s in scored.sortedByDescending { it.score }) {
            val n = perItem.getOrDefault(s.item.itemId, 0)
            if (n >= PER_ITEM) continue
            perItem[s.item.itemId] = n + 1
            hits += Hit(s.item.itemId, s.item.body, s.score)
            if (hits.size >= TOP_K) break
        }
        return hits
    }

    private fun keyOf(model: String, c: Chunk) = model + '|' + c.key

    /** 测试用：清空纯内存向量缓存。 */
    internal fun clearMemoryForTest() {
        vectors.clear()
        loadedModels.clear()
    }

    /**
     * Several models can share one file name through a hash collision. The model name check in
     * load rejects a file written for another model.
     */
    private fun fileName(model: String) = Integer.toHexString(model.hashCode()) + ".bin"

    private fun load(dir: File, model: String) {
        synchronized(ioLock) {
            // Returns after the first attempt, so a missing or broken file is not read again until
            // clearMemoryForTest.
            if (!loadedModels.add(model)) return
            val f = File(dir, fileName(model))
            if (!f.isFile || f.length() > MAX_FILE_BYTES) return
            runCatching {
                DataInputStream(f.inputStream().buffered(8 * 1024)).use { s ->
                    if (s.readInt() != MAGIC) return; if (s.readInt() != 1) return
                    if (s.readUTF() != model) return
                    val dim = s.readInt(); if (dim !in 1..8192) return
                    val count = s.readInt()
                    repeat(count) { val k = s.readUTF(); vectors[k] = FloatArray(dim) { s.readFloat() } }
                }
            }
        }
    }

    private fun persist(dir: File, model: String) {
        synchronized(ioLock) {
            val prefix = "$model|"
            val mine = vectors.filterKeys { it.startsWith(prefix) }
            if (mine.isEmpty()) return
            // The first vector sets the dimension, and vectors of any other length are left out of
            // the file.
            val dim = mine.values.first().size
            val valid = mine.filterValues { it.size == dim }
            runCatching {
                dir.mkdirs()
                val f = File(dir, fileName(model))
                val tmp = File(dir, fileName(model) + ".tmp")
                DataOutputStream(tmp.outputStream().buffered(8 * 1024)).use { s ->
                    s.writeInt(MAGIC); s.writeInt(1); s.writeUTF(model)
                    s.writeInt(dim); s.writeInt(valid.size)
                    for ((k, v) in valid) { s.writeUTF(k); for (x in v) s.writeFloat(x) }
                }
                // Writing to a temp file first means a write that fails partway does not overwrite
                // the existing file.
                if (!tmp.renameTo(f)) { tmp.copyTo(f, true); tmp.delete() }
            }
        }
    }

    private fun cosine(a: FloatArray, b: FloatArray): Double {
        var dot = 0.0; var na = 0.0; var nb = 0.0
        for (i in a.indices) { val x = a[i]; val y = b[i]; dot += x * y; na += x * x; nb += y * y }
        // A zero-length vector scores 0 instead of dividing by zero.
        return if (na == 0.0 || nb == 0.0) 0.0 else dot / (sqrt(na) * sqrt(nb))
    }
}
