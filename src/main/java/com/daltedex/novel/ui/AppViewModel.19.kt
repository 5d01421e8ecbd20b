package com.daltedex.novel.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.daltedex.novel.data.AppearancePrefs
import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibChapter
import com.daltedex.novel.data.ThemeMode
import com.daltedex.novel.data.ai.ChatTurn
import com.daltedex.novel.data.ai.agent.AgentTool
import com.daltedex.novel.data.ai.agent.AppEditor
import com.daltedex.novel.data.ai.agent.BookEditor
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(app: Application) : AndroidViewModel(app) {

    data class CloudProfile(
        val memberNo: String = "",
        val memberKind: String = "",
        val memberTier: String = "",
        val todayTokens: Long = 0,
        val dailyLimit: Long = 0,
    )

    private val _appearance = MutableStateFlow(AppearancePrefs())

    private val _books = MutableStateFlow<List<Book>>(emptyList())

    private inner class AgentEditorFor(private val bookId: String) : BookEditor {

        override fun outlineMove(target: String, parent: String, position: Int): String {
            val b = currentBook() ?: return "这场对话还没挂作品。"
            val n = resolveDoc(b, target) ?: return "没有「$target」这个节点。"
            // A blank parent means the top level. A parent that is named but not found is an
            // error, not a fallback to the top level.
            val p = if (parent.isBlank()) null else resolveDoc(b, parent)
            if (parent.isNotBlank() && p == null) return "没有「$parent」这个节点。"
            val nPos = if (position < 0) Int.MAX_VALUE else position // 负数 = 塞最尾
            return if (moveDocTo(bookId, n.id, p?.id ?: "", nPos)) {
                val to = if (p != null) "「" + p.title + "」下面" else "最外层"
                "「" + n.title + "」挪到" + to + "了。"
            } else "挪不动 —— 不能把节点挪到它自己底下。"
        }
    }

    private class AiPlan(
        val agentName: String,
        val turns: List<ChatTurn>,
        val tools: List<AgentTool>,
        val allowedActions: Set<String>,
    )

    private inner class AppEditorImpl : AppEditor {
        override fun listBooks(): String {
            val live = _books.value.filter { it.deletedAt == 0L }
            if (live.isEmpty()) return "书架是空的，还没有任何作品。"
            return live.joinToString("\n") { b ->
                buildString {
                    append("《").append(b.name).append("》 · ").append(b.words).append(" 字 · ").append(b.chapters.size).append(" 章")
                    if (b.done) append(" · 已完结")
                }
            }
        }

        override fun createBook(title: String): String {
            val name = title.trim()
            if (name.isEmpty()) return "书名是空的，建不了。"
            // Only live books count, so a book in the recycle bin does not block its name from
            // being reused.
            val dup = _books.value.any { it.deletedAt == 0L && it.name == name }
            if (dup) return "书架里已经有一本《$name》了。换一个名字，或者先用 rename_book 改旧的。"
            val id = addBook(name)
            // addBook signals failure with a blank id.
            return if (id.isBlank()) "没建成 —— 名字可能和已有作品撞了。" else "建好了：《$name》，已经在书架上了。"
        }

        override fun renameBook(target: String, newTitle: String): String {
            val name = newTitle.trim()
            if (name.isEmpty()) return "新书名是空的，没改。"
            val b = findBookByName(target) ?: return "书架里没有《" + target.trim() + "》。"
            // The book itself is excluded, so renaming to its current name is allowed.
            val clash = _books.value.any { it.deletedAt == 0L && it.id != b.id && it.name == name }
            if (clash) return "已经有另一本叫《$name》了，重名会让书架分不清。"
            editBookMeta(b.id, name, b.intro, b.done)
            // b still holds the old name here, captured before the edit.
            return "改好了：《" + b.name + "》→《" + name + "》。"
        }

        override fun deleteBook(target: String): String {
            val b = findBookByName(target) ?: return "书架里没有《" + target.trim() + "》。"
            this@AppViewModel.deleteBook(b.id) // 软删 → 回收站
            return "《" + b.name + "》已经移到回收站了，想找回来随时能还原。"
        }

        override fun setTheme(mode: String): String {
            // Input is trimmed and lowercased, so "Dark" or " DARK " still match. Unknown values
            // return early and leave the theme unchanged.
            val m = when (mode.trim().lowercase()) {
                "dark", "深色", "暗色", "夜间" -> ThemeMode.DARK
                "light", "浅色", "亮色", "白天" -> ThemeMode.LIGHT
                "system", "自动", "跟随系统" -> ThemeMode.SYSTEM
                else -> return "不认识「$mode」。可以填 light / dark / system（浅色 / 深色 / 跟随系统）。"
            }
            setAppearance(_appearance.value.copy(mode = m))
            return "主题换成「" + m.label + "」了。"
        }

        override fun currentTheme(): String = "现在是「" + _appearance.value.mode.label + "」。"
    }

    private class AskGate {
        private val slot = ArrayBlockingQueue<String>(1)

        /** 等一个回答；超时或被 [close] 取消时返回 null。 */
        fun await(timeoutMs: Long): String? {
            // Blocks up to timeoutMs for the single queued item. poll returns null on timeout, and
            // the cancel marker is mapped to null too, so callers cannot tell the two apart.
            val s = slot.poll(timeoutMs, TimeUnit.MILLISECONDS) ?: return null
            return if (s == CANCEL) null else s
        }

        /**
         * The queue holds one item, so this returns false while an earlier answer is still waiting
         * to be read.
         */
        fun offer(text: String): Boolean = slot.offer(text)

        /**
         * Clearing first frees the one slot for the marker, so offer cannot fail even when an
         * answer was pending. That answer is dropped.
         */
        fun close() {
            slot.clear()
            slot.offer(CANCEL)
        }

        companion object {
            // 取消标记：唤醒正在等待的 await，让它返回 null
            private const val CANCEL = "\u0000ask-cancelled"
            const val TIMEOUT_MS = 120_000L
        }
    }

    private sealed interface BookIngest {
        data class Ok(
            val text: String,
            val title: String,
            val source: String,
            val chapters: List<LibChapter>,
        ) : BookIngest
        data class Bad(val reason: String) : BookIngest
    }

    data class LoginState(val email: String = "", val busy: Boolean = false)

    private companion object
}
