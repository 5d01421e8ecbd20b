/*
 * Converts between the novel domain models (books with volumes, chapters and doc nodes, library
 * items, loose sessions) and flat database rows, in both directions, with no IO. flatten walks
 * each book depth-first and takes every orderIndex from list position. It also encodes
 * variable-length fields into JSON text columns. assemble and assembleLib rebuild the models by
 * grouping rows by book id and volume id. Each JSON column is written and read with the same Json
 * instance declared below. Decoding failures fall back to empty values, or to null for loose
 * sessions, instead of throwing.
 */
package com.daltedex.novel.data.db

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.Chapter
import com.daltedex.novel.data.DocNode
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibMeta
import com.daltedex.novel.data.Session
import com.daltedex.novel.data.Volume
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

// 关联表行 ↔ 领域模型的纯转换层，无数据库/IO 副作用。
// 四表（books/volumes/chapters/doc_nodes）保持卷/章/文档的结构；
// 会话、每日字数这类变长字段序列化成 JSON 文本存书行。

// 共用的 JSON 配置：忽略未知字段；会话与资料元数据写入时编码默认值。
private val sessionJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
private val logJson = Json { ignoreUnknownKeys = true }
private val libMetaJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

/** 领域模型拍平为关联表行。会话与每日字数各自编码成一个 JSON 文本列；
 *  doc_nodes 的 position 是节点在同一 parentId 下的出现序号。 */
fun flatten(books: List<Book>, lib: List<LibItem>): FlatRows {
    val bookRows = ArrayList<BookEntity>(books.size)
    val volumeRows = ArrayList<VolumeEntity>()
    val chapterRows = ArrayList<ChapterEntity>()
    val docRows = ArrayList<DocNodeEntity>()
    // The book's orderIndex is its index in the input list, so the order of the books list is what
    // gets persisted.
    books.forEachIndexed { bi, b ->
        bookRows += BookEntity(
            id = b.id, name = b.name, done = b.done, intro = b.intro, updated = b.updated,
            todayWords = b.todayWords, streak = b.streak,
            doneWordsLabel = b.doneWordsLabel, dayLogJson = logJson.encodeToString(b.dayLog),
            wordsDate = b.wordsDate, lastActiveDate = b.lastActiveDate, updatedAt = b.updatedAt,
            lastChapterId = b.lastChapterId, outlineId = b.outlineId,
            sessionsJson = sessionJson.encodeToString(b.sessionsRaw), orderIndex = bi, deletedAt = b.deletedAt,
        )
        // Volume orderIndex counts within the book and chapter orderIndex counts within each
        // volume. For example, the first chapter of a book's second volume gets orderIndex 0, not
        // the running count across the book.
        b.volumes.forEachIndexed { vi, v ->
            volumeRows += VolumeEntity(id = v.id, bookId = b.id, title = v.title, orderIndex = vi)
            v.chaptersRaw.forEachIndexed { ci, c ->
                chapterRows += ChapterEntity(
                    id = c.id, bookId = b.id, volumeId = v.id, name = c.name, sent = c.sent,
                    paragraphs = c.text.joinToString("\n"), orderIndex = ci, deletedAt = c.deletedAt,
                )
            }
        }
        // position 按 parentId 累计出现次数，免建 groupBy 的中间列表。
        val occurrence = HashMap<String?, Int>()
        // The occurrence map is recreated for every book, so positions never carry over between
        // books. For parentIds [null, a, null, a], the positions come out 0, 0, 1, 1, which keeps
        // each parent's children in list order.
        b.docsRaw.forEach { n ->
            val pos = occurrence.getOrDefault(n.parentId, 0)
            occurrence[n.parentId] = pos + 1
            docRows += DocNodeEntity(
                id = n.id, bookId = b.id, parentId = n.parentId, title = n.title, sent = n.sent,
                body = n.body, orderIndex = pos, deletedAt = n.deletedAt,
            )
        }
    }
    // Library orderIndex is the item's index in lib. meta is encoded with the explicit LibMeta
    // serializer through libMetaJson, which is the same instance assembleLib decodes with.
    val libRows = lib.mapIndexed { i, it ->
        LibItemEntity(
            id = it.id, kind = it.kind, title = it.title, text = it.text, asset = it.asset,
            source = it.source, metaJson = libMetaJson.encodeToString(LibMeta.serializer(), it.meta),
            bytes = it.bytes, createdAt = it.createdAt, updatedAt = it.updatedAt,
            orderIndex = i, bookId = it.bookId,
        )
    }
    return FlatRows(bookRows, volumeRows, chapterRows, docRows, libRows)
}

/** 资料库行拼回领域模型。metaJson 坏了降级成空 LibMeta，不让一条 meta 损坏卡死整个资料库。 */
fun assembleLib(rows: List<LibItemEntity>): List<LibItem> = rows.map { r ->
    val meta = runCatching { libMetaJson.decodeFromString(LibMeta.serializer(), r.metaJson) }.getOrElse { LibMeta() }
    // orderIndex is not read here, so the result keeps the order of the rows as passed in.
    LibItem(
        id = r.id, kind = r.kind, title = r.title, meta = meta, text = r.text, asset = r.asset,
        source = r.source, updatedAt = r.updatedAt, bytes = r.bytes, createdAt = r.createdAt,
        bookId = r.bookId,
    )
}

/** 关联表行拼回作品领域模型（含 deletedAt 软删标记）。JSON 文本列损坏时按空处理，不让一条坏行卡死整个作品列表。
 *  所属卷不存在的章节收进一个 "v-recovered-<书 id>" 卷。 */
fun assemble(
    bookRows: List<BookEntity>,
    volumeRows: List<VolumeEntity>,
    chapterRows: List<ChapterEntity>,
    docRows: List<DocNodeEntity>,
): List<Book> {
    // Lookups are built once for all books. chapByVol is keyed only by volumeId, so chapter order
    // inside a volume follows the order of the input rows, and orderIndex is not re-sorted.
    val volByBook = volumeRows.groupBy { it.bookId }
    val chapByBook = chapterRows.groupBy { it.bookId }
    val chapByVol = chapterRows.groupBy { it.volumeId }
    val docsByBook = docRows.groupBy { it.bookId }
    return bookRows.map { be ->
        val chap = chapByBook[be.id].orEmpty()
        val vols = volByBook[be.id].orEmpty()
        // A chapter is orphaned when its volumeId matches none of this book's volume ids, for
        // example a volume row that is missing while its chapters remain.
        val orphan = chap.filter { it.volumeId !in vols.map { v -> v.id }.toHashSet() }
        val dayLog = runCatching { logJson.decodeFromString(MapSerializer(String.serializer(), Int.serializer()), be.dayLogJson) }.getOrDefault(emptyMap())
        // The recovery volume is appended after all real volumes and only exists when there are
        // orphans. For book "b1" it gets the id "v-recovered-b1" and Volume's default title.
        val assembledVolumes = (vols.map { v -> Volume(v.id, v.title, chapByVol[v.id].orEmpty().map { it.toDomain() }) } +
            if (orphan.isNotEmpty()) listOf(Volume("v-recovered-${be.id}", chaptersRaw = orphan.map { it.toDomain() })) else emptyList())
        // 文档节点：拼回原始平铺列表，子目录节点也在列表内。
        val assembledDocs = docsByBook[be.id].orEmpty().map { DocNode(it.id, it.parentId, it.title, it.sent, it.body, it.deletedAt) }
        Book(
            id = be.id, name = be.name, done = be.done, intro = be.intro, updated = be.updated,
            volumes = assembledVolumes,
            docsRaw = assembledDocs,
            todayWords = be.todayWords, streak = be.streak, dayLog = dayLog,
            wordsDate = be.wordsDate, lastActiveDate = be.lastActiveDate, updatedAt = be.updatedAt,
            lastChapterId = be.lastChapterId, outlineId = be.outlineId,
            sessionsRaw = runCatching { sessionJson.decodeFromString(ListSerializer(Session.serializer()), be.sessionsJson) }.getOrDefault(emptyList()),
            doneWordsLabel = be.doneWordsLabel,
            deletedAt = be.deletedAt,
        )
    }
}

/**
 * This is the inverse of the newline join in flatten. deletedAt is carried through so that
 * soft-deleted chapters survive the round trip.
 */
private fun ChapterEntity.toDomain() = Chapter(id, name, sent, paragraphs.split("\n"), deletedAt)

/** 散员会话 → 关联表行（关键键为列，整条会话编码进 sessionJson 列）。 */
fun Session.toLooseEntity(): LooseSessionEntity =
    LooseSessionEntity(id = id, title = title, createdAt = createdAt, deletedAt = deletedAt, sessionJson = sessionJson.encodeToString(Session.serializer(), this))

/** 关联表行 → 散员会话。sessionJson 列不可解码时返回 null（调用方跳过坏行）。 */
fun LooseSessionEntity.toDomain(): Session? =
    runCatching { com.daltedex.novel.data.db.sessionJson.decodeFromString(Session.serializer(), sessionJson) }.getOrNull()
