/*
 * Flattens deleted content into TrashItem rows for a recycle-bin list, either per book or for
 * sessions attached to no book. A deleted book becomes a single row. A live book yields its
 * trashed chapters, then docs, then sessions. Keys are prefixed with c-, d-, s- or b- so ids from
 * different kinds don't collide. The bookId and itemId fields carry what a restore needs to find
 * the original.
 */
package com.daltedex.novel.data

/**
 * 把一部作品里所有被删除的项摊平成一张表。
 *  · 作品自己删了 → 只剩一项「整部作品」
 *  · 作品还在 → 正文章节 / 大纲设定 / AI 会话 各自独立一项
 * [Book.volumes] 里各卷的 chaptersRaw 接起来就是编号所用的章节顺序。
 */
fun Book.trashItems(): List<TrashItem> {
    // Zero means the book is live. Any other value returns one whole-book row and skips its
    // trashed chapters, docs and sessions.
    if (deletedAt != 0L) {
        return listOf(
            TrashItem(
                key = "b-${id}",
                kind = TrashItem.Kind.Book,
                title = "《${name}》",
                source = buildString {
                    append("整部作品 · ${chapters.size} 章 · ${wordLabel}")
                    if (docsRaw.isNotEmpty()) append(" · ${docsRaw.size} 项大纲设定")
                },
                deletedAt = deletedAt,
                bookId = id,
                itemId = id
            )
        )
    }
    val items = mutableListOf<TrashItem>()
    // 正文章节：先按整书的阅读顺序把卷里所有章节接成一条再编号，编号才对得上「第 N 章」。
    val allRaw = volumes.flatMap { it.chaptersRaw }
    for (c in trashedChapters) {
        // The number is the chapter's 1-based position across all volumes. For example, if volume
        // one has 5 chapters, the second chapter of volume two is at index 6 and becomes chapter
        // 7. A chapter that can't be found in any volume gets -1 from the lookup and falls back to
        // 1.
        val num = allRaw.indexOfFirst { it.id == c.id }.let { if (it >= 0) it + 1 else 1 }
        items += TrashItem(
            key = "c-${c.id}",
            kind = TrashItem.Kind.Chapter,
            title = c.display(num),
            source = "正文 · 《${name}》· ${c.words} 字",
            deletedAt = c.deletedAt,
            bookId = id,
            itemId = c.id
        )
    }
    for (d in trashedDocs) {
        // This counts the doc's descendants, and the count is only shown in the source line when
        // it is above zero.
        val sub = rawDescendants(d.id).size
        items += TrashItem(
            key = "d-${d.id}",
            kind = TrashItem.Kind.Doc,
            title = d.display,
            source = buildString {
                append("大纲设定 · 《${name}》· ${d.words} 字")
                if (sub > 0) append(" · 下面还有 $sub 项")
            },
            deletedAt = d.deletedAt,
            bookId = id,
            itemId = d.id
        )
    }
    for (s in trashedSessions) {
        items += TrashItem(
            key = "s-${s.id}",
            kind = TrashItem.Kind.Session,
            title = s.title,
            source = "AI 会话 · 《${name}》· ${s.messages.size} 条消息",
            deletedAt = s.deletedAt,
            bookId = id,
            itemId = s.id
        )
    }
    return items
}

/**
 * 没挂作品的散落会话单开一个入口——它们不属于任何一部书。
 * 只列已经被删了的，在世的还在原处。
 */
fun looseTrashItems(items: List<Session>): List<TrashItem> =
    items.filter { !it.alive }.map {
        // A blank title gets the placeholder. The empty bookId is what marks the session as
        // belonging to no book.
        TrashItem(
            key = "s-${it.id}",
            kind = TrashItem.Kind.Session,
            title = it.title.ifBlank { "未名对话" },
            source = "一场对话 · 还没挂作品 · ${it.messages.size} 条消息",
            deletedAt = it.deletedAt,
            bookId = "",          // 没挂作品
            itemId = it.id
        )
    }
