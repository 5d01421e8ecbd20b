/*
 * Keeps a fixed registry of agent tools keyed by name. Each entry pairs a summary, a factory that
 * builds the tool from an AgentContext when asked, and a flag for tools that change a book or the
 * app. Callers pass only names: a map built once from the list answers summary, write-flag and
 * build requests. Names the pool lacks give an empty summary, no tool, and false.
 */
package com.daltedex.novel.data.ai.agent

// 工具池：每个工具按名字注册一次。
//
// 一个工具在池里登记：怎么造出它（make，拿到 AgentContext 现取）、它的一句说明（summary），
// 以及它是否会改动书或软件（writes）。
internal object ToolPool {

    /**
     * writes defaults to false, so only entries that pass writes = true count as writing tools.
     */
    data class Entry(
        val name: String,
        val summary: String,
        val make: (AgentContext) -> AgentTool,
        val writes: Boolean = false,
    )

    /**
     * The order here is the order of names. The read_chapter and search_book entries hand their
     * tools a lambda calling ctx.bookNow() rather than a fixed book.
     */
    val entries: List<Entry> = listOf(
        Entry("list_book", "看目录：每一卷有哪些章、各多少字", { ListBookTool(it) }),
        Entry("read_chapter", "读某一章的正文（按章名或序号）", { ctx -> ReadChapterTool { ctx.bookNow() } }),
        Entry("search_book", "在整本书里搜关键词，正文和大纲都搜", { ctx -> SearchBookTool { ctx.bookNow() } }),
        Entry("search_library", "在资料库里搜素材（按意思找，不只是字面）", { ctx -> SearchLibraryTool(ctx.libItems, ctx.libBody, ctx.libRank) }),
        Entry("read_library", "打开资料库里某一条，读它的全文", { ctx -> ReadLibraryTool(ctx.libItems, ctx.libBody) }),
        Entry("list_books", "看书架上有哪些作品", { ctx -> ListBooksTool(ctx.appEditor) }),
        Entry("create_book", "新建一部作品", { ctx -> CreateBookTool(ctx.appEditor) }, writes = true),
        Entry("rename_book", "给作品改名", { ctx -> RenameBookTool(ctx.appEditor) }, writes = true),
        Entry("delete_book", "把作品移到回收站", { ctx -> DeleteBookTool(ctx.appEditor) }, writes = true),
        Entry("set_theme", "换软件主题（浅色 / 深色 / 跟随系统）", { ctx -> SetThemeTool(ctx.appEditor) }, writes = true),
        Entry("current_theme", "看现在是哪个主题", { ctx -> CurrentThemeTool(ctx.appEditor) }),
        Entry("write_chapter", "整章写入（章不存在就新建）", { WriteChapterTool(it) }, writes = true),
        Entry("edit_chapter", "改一章的局部：追加 / 替换 / 插入", { EditChapterTool(it) }, writes = true),
        Entry("move_chapter", "把一章挪到别的卷或别的位置", { MoveChapterTool(it) }, writes = true),
        Entry("chapter_meta", "改章节名 / 删一章（进回收站）", { ChapterMetaTool(it) }, writes = true),
        Entry("outline", "大纲设定：看树、建节点、写正文、移动", { OutlineTool(it) }, writes = true),
    )

    /**
     * associateBy keeps the last entry when a name repeats.
     */
    private val byName = entries.associateBy { it.name }

    /**
     * An unknown name gives an empty string, not an error.
     */
    fun summaryOf(name: String): String = byName[name]?.summary ?: ""

    /** 按给出的名字造出工具；池里没有的名字跳过。 */
    fun make(names: List<String>, ctx: AgentContext): List<AgentTool> =
        names.mapNotNull { byName[it]?.make?.invoke(ctx) }

    /** 这个工具是否会改动书或软件；未知名字算不改。 */
    fun writes(name: String): Boolean = byName[name]?.writes ?: false

    /** 全部工具名，按登记顺序。 */
    val names: List<String> = entries.map { it.name }
}
