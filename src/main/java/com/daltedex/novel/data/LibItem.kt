/*
 * A serializable library entry that stores its kind as a string id and resolves it to LibKind on
 * every access. Getters derive paragraphs, character counts and a display name from title, text,
 * source and meta.
 */
package com.daltedex.novel.data

import kotlinx.serialization.Serializable

@Serializable
data class LibItem(
    val id: String,
    val kind: String = LibKind.NOTE.id,
    val title: String = "",
    val text: String = "",
    val asset: String = "",
    val source: String = "",
    val meta: LibMeta = LibMeta(),
    val bytes: Long = 0,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
    val bookId: String = "",
) {
    val kindOf: LibKind get() = LibKind.byId(kind)

    val paras: List<String> get() = text.split("\n")

    /**
     * DOC reads meta.chars instead of text. Other kinds count non-whitespace characters, so an
     * IMAGE with caption text gets a nonzero count here but 0 from recall.
     */
    val words: Int
        get() =
            if (kindOf == LibKind.DOC) meta.chars else
                text.count { !it.isWhitespace() }

    val recall: Int
        get() =
            when (kindOf) {
                LibKind.DOC -> meta.chars
                LibKind.NOTE -> text.count { !it.isWhitespace() }
                LibKind.IMAGE -> 0
            }

    val display: String
        get() {
            val t = title.trim()
            if (t.isNotBlank()) return t
            // A blank title falls back by kind: an IMAGE with 3 pages shows a page-count label,
            // and one with a single page shows its first non-blank text line, cut to 16
            // characters.
            return when (kindOf) {
                LibKind.IMAGE ->
                    if (meta.pages.size > 1) "参考图 · ${meta.pages.size} 张"
                    else text.lineSequence().firstOrNull { it.isNotBlank() }?.take(16) ?: "一张参考图"
                LibKind.DOC -> source.ifBlank { "导入的文档" }
                LibKind.NOTE ->
                    paras.firstOrNull { it.isNotBlank() }?.take(16)?.trim()?.ifBlank { "没写什么" }
                        ?: "没写什么"
            }
        }

    val bodyInFile: Boolean get() = kindOf == LibKind.DOC && meta.file.isNotBlank()
}
