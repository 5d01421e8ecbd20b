/*
 * A tool that reports the current theme through AppEditor, with a fixed fallback reply when app or
 * its result is null.
 */
package com.daltedex.novel.data.ai.agent

/** 看一眼现在是哪个主题（浅色/深色/跟随系统）。 */
class CurrentThemeTool(private val app: AppEditor?) : AgentTool {
    override val name: String get() = "current_theme"
    override val description: String get() = "看一眼现在用的是哪个主题（浅色 / 深色 / 跟随系统）。"
    override fun run(input: String): String = app?.currentTheme() ?: "现在读不到主题设置。"
    companion object { const val NAME = "current_theme" }
}
