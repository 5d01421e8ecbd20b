/*
 * Forwards a trimmed theme name to the app editor and rejects empty input. A null editor or a null
 * result gives the no-permission reply.
 */
package com.daltedex.novel.data.ai.agent

/** member 的 `set_theme`：换软件主题。 */
class SetThemeTool(private val app: AppEditor?) : AgentTool {
    override val name = "set_theme"
    override val description =
        "换软件主题。参数：light / dark / system（也认「浅色 / 深色 / 跟随系统」）。例如 set_theme:dark"

    override fun run(input: String): String {
        val theme = input.trim()
        if (theme.isEmpty()) return "没说换成哪个主题。可以填 light / dark / system。"
        return app?.setTheme(theme) ?: "现在换不了主题（这个成员没有软件级权限）。"
    }

    companion object { const val NAME = "set_theme" }
}
