/*
 * Holds route patterns with brace placeholders, plus builders that fill those placeholders with
 * the real values; each builder must keep the same segment layout as its pattern.
 */
package com.daltedex.novel.ui

import com.daltedex.novel.data.TextKey

object Routes {
    const val WRITE = "write/{bookId}/{kind}/{textId}"
    const val DETAIL = "detail/{bookId}"
    const val SETTINGS = "settings"
    const val GLOBAL = "global"
    const val AGENT = "agent/{agentId}"
    const val AI_MANAGE = "aimanage"
    const val MODELS = "models"
    const val CHANGELOG = "changelog"
    const val UPDATE = "update"
    const val STATS = "stats/{bookId}"
    const val STATS_HOME = "statshome"
    const val LIB_WRITE = "lib/{libId}"
    const val AGENT_NEW = "agentnew"
    const val TIMELINE = "timeline"
    const val MEMBER = "member"
    const val TRASH = "trash"
    const val BACKUP_SECRET = "backupsecret"
    const val DEBUG = "debugpage"

    /**
     * Ids are inserted as given, so an id containing a slash would add an extra segment.
     */
    fun detail(bookId: String) = "detail/$bookId"

    fun stats(bookId: String) = "stats/$bookId"

    fun agent(agentId: String) = "agent/$agentId"

    /**
     * The {kind} segment gets c for chapters and d for docs, so bookId b1 and chapter id 5 give
     * write/b1/c/5.
     */
    fun write(bookId: String, key: TextKey) = when (key) {
        is TextKey.Chapter -> "write/$bookId/c/${key.id}"
        is TextKey.Doc -> "write/$bookId/d/${key.id}"
    }

    fun libWrite(libId: String) = "lib/$libId"
}
