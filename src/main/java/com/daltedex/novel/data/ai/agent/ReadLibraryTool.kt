/*
 * Opens one non-image library entry by id or fuzzy name and returns its text. run tries an exact
 * id first, then a case-insensitive substring of the title, then of the display name, and takes
 * the first match at each stage. On a miss it lists up to eight entry names so the caller can
 * retry.
 */
package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.LibKind

/** member 的 `read_library`：打开资料库里的一条（返回它的正文）。名字模糊匹配。 */
class ReadLibraryTool(
    private val items: List<LibItem>,
    private val bodyOf: (LibItem) -> String,
) : AgentTool {
    override val name = "read_library"
    override val description =
        "打开资料库里的一条，读它的全文。参数填条目名（模糊匹配），例如 read_library:人物设定。"

    override fun run(input: String): String {
        val q = input.trim()
        if (q.isEmpty()) return "没说要读哪一条。"
        val usable = items.filter { it.kindOf != LibKind.IMAGE }
        val item = usable.firstOrNull { it.id == q }
            ?: usable.firstOrNull { it.title.contains(q, ignoreCase = true) }
            ?: usable.firstOrNull { it.display.contains(q, ignoreCase = true) }
        if (item == null) {
            val names = usable.take(8).joinToString("、") { it.title.ifBlank { it.display } }
            return "资料库里没有「$q」。现在有这些：$names"
        }
        // A blank result from bodyOf falls back to the item's own text field.
        val text = bodyOf(item).ifBlank { item.text }
        if (text.isBlank()) return "《${item.title.ifBlank { item.display }}》里没有文字。"
        // A 5,000-character entry returns its first 4,000 characters plus the truncation notice.
        val body = if (text.length > MAX) text.take(MAX) + "\n……（超出 $MAX 字，后面截断了）" else text
        return "《${item.title.ifBlank { item.display }}》\n\n$body"
    }

    override fun note(output: String): String = ""

    companion object { const val NAME = "read_library"; private const val MAX = 4_000 }
}
