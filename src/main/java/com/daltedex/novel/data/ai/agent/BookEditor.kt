package com.daltedex.novel.data.ai.agent

// 整书改写工具用到的句柄，由宿主 App 接上正文存储后传进来。
interface BookEditor {
    // 全书概览。
    fun listBook(): String

    // 写出或改动一章的正文。target 是章名，volume 是所属分卷，paragraphs 是这章的段落。
    fun writeChapter(target: String, volume: String, paragraphs: List<String>): String

    // 改动章节正文。target=章名；op 是改法，a / b 是它的参数。
    fun editChapter(target: String, op: String, a: String, b: String): String

    // 改章节名：target=原章名，name=新名字。
    fun renameChapter(target: String, name: String): String

    // 删除一章。target 是章名。
    fun deleteChapter(target: String): String

    // 查看大纲。
    fun outlineList(): String

    // 在 parent 下新建一个大纲条目。
    fun outlineCreate(parent: String, title: String, body: String): String

    // 写进大纲：给 target 条目填内容。
    fun outlineWrite(target: String, body: String): String

    // 把大纲条目移到 parent 下的 position 号位置。
    fun outlineMove(target: String, parent: String, position: Int): String

    // 把一章移到 volume 的 position 号位置。
    fun moveChapter(target: String, volume: String, position: Int): String
}
