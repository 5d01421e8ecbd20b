/*
 * Fixed sets of action names each role may use; All is the union of Write and Note, three names.
 */
package com.daltedex.novel.data.ai.agent

// 各角色允许的动作集合。
object Actions {
    val Write = setOf("insert_text")
    val Note = setOf("save_library", "add_outline")
    val All = Write + Note                 // 全部动作
    val NoWrite = Note                     // 不能落正文，只有记笔记
    val SaveOnly = setOf("save_library")   // 只许存进资料库
}
