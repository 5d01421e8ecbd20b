/*
 * Runs actions on the outline tree, such as listing, creating, writing or moving nodes. It reads
 * the action word from the first argument and passes the remaining arguments to the matching
 * editor method, whose text becomes the reply. Without an editor it refuses any action.
 */
package com.daltedex.novel.data.ai.agent

/**
 * outline —— 大纲 / 设定那棵树。
 *
 * 参数:动作 | 甲 | 乙 | 丙。四种动作:
 *
 *   · list    —— 看整棵树
 *   · create  —— 建节点:父节点名 | 标题 | 正文(父节点空表示建在最外层)
 *   · write   —— 写节点正文:节点名 | 新正文
 *   · move    —— 挪节点:节点名 | 父节点名 | 位置
 */
class OutlineTool(private val ctx: AgentContext) : AgentTool {
    override val name = NAME
    override val description =
        "大纲 / 设定那棵树。参数：动作|甲|乙|丙。" +
        "四种动作 —— list（看整棵树）、create（建节点：父节点名|标题|正文，父节点空表示建在最外层）、" +
        "write（写节点正文：节点名|新正文）、move（挪节点：节点名|父节点名|位置）。" +
        "例如 outline:create|人物|陈砚|写状子的老吏，左手有旧伤。"

    override fun run(input: String): String {
        val editor = ctx.editor ?: return "我现在只能读、不能改。"
        val a = argParts(input, 4)
        // The action word is case-insensitive, and a missing or blank action falls through to
        // list.
        val act = a.getOrElse(0) { "" }.trim().lowercase()
        // "new" and "set" are aliases for create and write. Node names are trimmed, but body text
        // is passed on unchanged, and a missing or non-numeric move position becomes -1.
        return when (act) {
            "list", "" -> editor.outlineList()
            "create", "new" -> editor.outlineCreate(
                a.getOrElse(1) { "" }.trim(), a.getOrElse(2) { "" }.trim(), a.getOrElse(3) { "" })
            "write", "set" -> editor.outlineWrite(a.getOrElse(1) { "" }.trim(), a.getOrElse(2) { "" })
            "move" -> editor.outlineMove(
                a.getOrElse(1) { "" }.trim(), a.getOrElse(2) { "" }.trim(),
                a.getOrElse(3) { "-1" }.trim().toIntOrNull() ?: -1)
            else -> "不认识的动作「$act」。只能用 list / create / write / move。"
        }
    }

    companion object { const val NAME = "outline" }
}
