/*
 * Room data access for the novel store: suspend queries read each table in stored order, REPLACE
 * inserts write lists of rows, and replaceAll swaps the whole book and library content in a single
 * transaction. Usage rows are written one at a time and read by day.
 */
package com.daltedex.novel.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class NovelDao {
    /**
     * Every list read except loose sessions comes back sorted by orderIndex, so callers get stored
     * order without sorting again.
     */
    @Query("SELECT * FROM books ORDER BY orderIndex") abstract suspend fun books(): List<BookEntity>
    @Query("SELECT * FROM volumes ORDER BY orderIndex") abstract suspend fun volumes(): List<VolumeEntity>
    @Query("SELECT * FROM chapters ORDER BY orderIndex") abstract suspend fun chapters(): List<ChapterEntity>
    @Query("SELECT * FROM doc_nodes ORDER BY orderIndex") abstract suspend fun docs(): List<DocNodeEntity>
    @Query("SELECT * FROM lib_items ORDER BY orderIndex") abstract suspend fun lib(): List<LibItemEntity>
    @Query("SELECT * FROM loose_sessions") abstract suspend fun looseSessions(): List<LooseSessionEntity>

    /**
     * REPLACE makes a row whose primary key already exists overwrite the stored row instead of
     * failing, and an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putBooks(items: List<BookEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putVolumes(items: List<VolumeEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putChapters(items: List<ChapterEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putDocs(items: List<DocNodeEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putLib(items: List<LibItemEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putLooseSessions(items: List<LooseSessionEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) abstract suspend fun putUsage(row: UsageDayEntity)

    /**
     * The day column is compared as text, so this range and the ordering are only right if days
     * are stored in a format that sorts like the dates themselves.
     */
    @Query("SELECT * FROM usage_days WHERE day >= :from ORDER BY day") abstract suspend fun usageSince(from: String): List<UsageDayEntity>
    @Query("SELECT * FROM usage_days ORDER BY day") abstract suspend fun usage(): List<UsageDayEntity>

    @Query("DELETE FROM books") abstract suspend fun clearBooks()
    @Query("DELETE FROM lib_items") abstract suspend fun clearLib()
    @Query("DELETE FROM loose_sessions") abstract suspend fun clearLooseSessions()
    @Query("SELECT COUNT(*) FROM books") abstract suspend fun bookCount(): Int

    // Replaces the stored books, library items and loose sessions in one transaction.
    @Transaction
    open suspend fun replaceAll(
        books: List<BookEntity>,
        volumes: List<VolumeEntity>,
        chapters: List<ChapterEntity>,
        docs: List<DocNodeEntity>,
        lib: List<LibItemEntity>,
        loose: List<LooseSessionEntity> = emptyList(),
    ) {
        // Clearing before inserting means books missing from the new list are gone afterwards, and
        // because every step runs in one transaction, a failure part way rolls all of it back
        // rather than leaving tables emptied.
        clearBooks(); putBooks(books); putVolumes(volumes); putChapters(chapters); putDocs(docs)
        clearLib(); putLib(lib)
        // With the default empty list, a call that omits loose sessions still deletes every stored
        // one.
        clearLooseSessions(); putLooseSessions(loose)
    }
}
