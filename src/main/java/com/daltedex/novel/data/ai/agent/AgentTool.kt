package com.daltedex.novel.data.ai.agent

// 工具——一段独立的小逻辑：给它输入，它返回一段结果。
interface AgentTool {
    // 工具名，模型调用时用它。
    val name: String

    // 给模型看的说明——告诉它这个工具干什么、参数怎么写。
    val description: String

    // 执行。输入是模型给的参数，返回一段文本作为工具结果。
    fun run(input: String): String

    // 给用户看的进度文案——空串就不显示。
    fun note(output: String): String = ""
}
