package com.daltedex.novel.data

const val DefaultChapterName = "章节名待定"
const val DefaultVolumeTitle = ""
const val DefaultOutlineTitle = "大纲"
const val DefaultDocTitle = "未命名"

private val CnDigits = charArrayOf('零', '一', '二', '三', '四', '五', '六', '七', '八', '九')
private val CnUnits = arrayOf("", "十", "百", "千")

/** 中文序数："第一章"。*/
fun chapterLabel(order: Int) = "第${cnNumber(order)}章"

/** 中文序数卷名（空 title 时只写"第N卷"）。*/
fun volumeLabel(order: Int, title: String = ""): String =
    if (title.isBlank()) "第${cnNumber(order)}卷" else "第${cnNumber(order)}卷 · $title"

/** 简体中文序数（1-9999，更大的数字原样输出）。*/
fun cnNumber(n: Int): String {
    // Zero and negative inputs both render as 零.
    if (n <= 0) return "零"
    if (n > 9999) return n.toString()
    val s = n.toString()
    val sb = StringBuilder()
    var i = 0
    var pendingZero = false
    while (i < s.length) {
        // Subtracting 48, the code of '0', yields the digit value.
        val d = s[i].code - 48
        val unitIdx = s.length - 1 - i
        when {
            d == 0 -> {
                // Zeros emit a single 零 only when a nonzero digit follows, so 1000 gives 一千 and
                // 1010 gives 一千零一十.
                if (sb.isNotEmpty()) pendingZero = true
            }
            else -> {
                if (pendingZero) { sb.append('零'); pendingZero = false }
                // "一十" -> 十; 十位不写"一"前缀
                if (!(d == 1 && unitIdx == 1 && sb.isEmpty())) sb.append(CnDigits[d])
                // Units count from the right: in 305 the 3 gets 百 and the 5 gets none, giving
                // 三百零五.
                sb.append(CnUnits[unitIdx])
            }
        }
        i++
    }
    return sb.toString()
}

/** Encodes a key as "c:<id>" for chapters or "d:<id>" for docs. */
fun TextKey.encodeContextKey(): String = when (this) {
    is TextKey.Chapter -> "c:$id"
    is TextKey.Doc -> "d:$id"
}

/** Decodes stored context keys, dropping unknown prefixes, missing targets and duplicates. */
fun Book.resolveContext(raw: List<String>): List<TextKey> =
    raw.mapNotNull { s ->
        when {
            s.startsWith("c:") -> TextKey.Chapter(s.removePrefix("c:"))
            s.startsWith("d:") -> TextKey.Doc(s.removePrefix("d:"))
            else -> null
        }
    }.filter { hasText(it) }.distinct()

fun Book.hasText(key: TextKey): Boolean =
    chapterOrNull(key) != null || docOrNull(key) != null

/** Moves legacy chapters into a single volume and legacy refs into docs, when those are still empty. */
fun Book.upgraded(): Book {
    val legacyChapters = legacyChapters
    val legacyRefs = legacyRefs
    // With nothing legacy to move, the same instance is returned.
    if (legacyChapters == null && legacyRefs == null) return this
    // Existing volumes win, and legacy chapters only fill an empty book; for example, book b1 gets
    // volume b1-v-legacy.
    val newVolumes = if (volumes.isEmpty() && !legacyChapters.isNullOrEmpty()) {
        listOf(Volume(id = "$id-v-legacy", chaptersRaw = legacyChapters))
    } else {
        volumes
    }
    val newDocs = if (docsRaw.isEmpty() && !legacyRefs.isNullOrEmpty()) {
        legacyRefs.map { ref ->
            DocNode(id = ref.id, title = ref.title, sent = ref.sent, body = ref.body)
        }
    } else {
        docsRaw
    }
    return copy(volumes = newVolumes, docsRaw = newDocs)
}

/** Points `outline` at a root-level doc titled [DefaultOutlineTitle], creating one if none exists. */
fun Book.ensureOutline(): Book {
    if (outline != null) return this
    val existing = docs.firstOrNull { it.parentId.isEmpty() && it.title == DefaultOutlineTitle }
    if (existing != null) return copy(outlineId = existing.id)
    // The id is fixed per book, and prepending puts the outline first among docs.
    val node = DocNode(id = "$id-outline", title = DefaultOutlineTitle)
    return copy(docsRaw = listOf(node) + docsRaw, outlineId = node.id)
}
