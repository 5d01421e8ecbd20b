package com.daltedex.novel.data.ai.agent

import com.daltedex.novel.data.Book
import com.daltedex.novel.data.LibItem
import com.daltedex.novel.data.ai.rag.LibRag

// 工具执行时能拿到的环境。
data class AgentContext(
    val book: Book,

    // 装进上下文的那批资料 + 该条正文取法。
    val libItems: List<LibItem> = emptyList(),
    val libBody: (LibItem) -> String = { "" },
    val libRank: ((String, List<LibItem>) -> List<LibRag.Hit>?)? = null,

    // 取当前最新的书，默认就是 book。
    val bookNow: () -> Book = { book },

    // 改写工具要的句柄。null ＝ 只读；非 null ＝ 这一轮允许改书。
    val editor: BookEditor? = null,

    // 同上，但动的是「这个 App 自身」（书架、主题）。null ＝ 改不了。
    val appEditor: AppEditor? = null,
)
