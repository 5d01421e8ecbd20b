/*
 * Two export scopes, each with a label, a hint and a file-name tag.
 */
package com.daltedex.novel.data

enum class ExportScope(val label: String, val hint: String, val fileTag: String) {
    MANUSCRIPT("作品本体", "只有正文 —— 给人读、投稿、贴到别处", "正文"),
    PROJECT("全部工程", "正文 + 大纲设定 —— 自己存档、以后接着写", "工程")
}
