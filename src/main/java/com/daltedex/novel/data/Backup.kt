/*
 * Serializable snapshot of books, library items, settings, usage, agents and loose sessions; every
 * property has a default, so missing keys decode to empty values.
 */
package com.daltedex.novel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Backup(
    val v: Int = CURRENT_VERSION,
    val exportedAt: String = "",
    val books: List<Book> = emptyList(),
    @SerialName("insp") val lib: List<LibItem> = emptyList(),
    val settings: BackupSettings? = null,
    val usage: List<UsageDay> = emptyList(),
    val agents: List<Agent> = emptyList(),
    val looseSessions: List<Session> = emptyList()
) {
    companion object {
        /**
         * Default for v, so each newly built Backup is stamped with this format number.
         */
        const val CURRENT_VERSION = 17
    }
}
