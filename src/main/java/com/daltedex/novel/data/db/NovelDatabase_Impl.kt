/*
 * Builds and checks the SQLite schema behind NovelDatabase through Room, and hands out one shared
 * NovelDao. When Room opens the file it asks createOpenDelegate for a delegate. On a fresh file,
 * createAllTables lays down seven tables. On every open, onOpen turns on foreign keys and starts
 * change tracking. After migrations, onValidateSchema compares each live table with the expected
 * layout. The DDL, the drop list, the validation blocks, the invalidation tracker and
 * clearAllTables all name the same seven tables, so adding or renaming a table means editing all
 * five places together.
 */
package com.daltedex.novel.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class NovelDatabase_Impl : NovelDatabase() {
  /**
   * The DAO is built on the first novel() call and then reused. Kotlin's default lazy is
   * synchronized, so concurrent first calls still get a single NovelDao_Impl, which is handed this
   * database.
   */
  private val _novelDao: Lazy<NovelDao> = lazy {
    NovelDao_Impl(this)
  }

  /**
   * Room calls this when it opens the file. The delegate carries schema version 12 and two
   * identity hashes. Room stores the first in room_master_table and checks it on later opens; the
   * second is an older-format hash it also accepts. The first hash, the one inserted in
   * createAllTables and the schema itself must change together.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(12,
        "98f36271fea7ebd3a293f8c8336e16a9", "44fbd3bcc6d01a6dae733c902131722b") {
      // Runs when Room finds no schema in the file. Each CREATE uses IF NOT EXISTS, so a table
      // that is already present is kept, not replaced. Column types, NOT NULL flags and DEFAULT
      // clauses here must match onValidateSchema exactly, or a freshly created file fails its own
      // check.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Several books columns carry DEFAULT clauses: '{}' for dayLogJson, '' for wordsDate,
        // lastActiveDate, lastChapterId and outlineId, and 0 for updatedAt. The same defaults
        // appear as literal text in the validation map below.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `books` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `done` INTEGER NOT NULL, `intro` TEXT NOT NULL, `updated` TEXT NOT NULL, `todayWords` INTEGER NOT NULL, `streak` INTEGER NOT NULL, `doneWordsLabel` TEXT NOT NULL, `dayLogJson` TEXT NOT NULL DEFAULT '{}', `wordsDate` TEXT NOT NULL DEFAULT '', `lastActiveDate` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0, `lastChapterId` TEXT NOT NULL DEFAULT '', `outlineId` TEXT NOT NULL DEFAULT '', `sessionsJson` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `volumes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `title` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // This index on the foreign key column lets lookups and cascade deletes by bookId avoid
        // scanning the whole table. Its name must equal the name given to TableInfo.Index during
        // validation.
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_volumes_bookId` ON `volumes` (`bookId`)")
        // chapters.volumeId has no foreign key to volumes, so deleting a volume row leaves its
        // chapters in place; only bookId cascades.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `chapters` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `volumeId` TEXT NOT NULL, `name` TEXT NOT NULL, `sent` INTEGER NOT NULL, `paragraphs` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_chapters_bookId` ON `chapters` (`bookId`)")
        // parentId is a plain TEXT column with no constraint, so the node tree exists only in the
        // values stored there, and removing a parent does not touch its children.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `doc_nodes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, `parentId` TEXT NOT NULL, `title` TEXT NOT NULL, `sent` INTEGER NOT NULL, `body` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        SQLite.execSQL(connection, "CREATE INDEX IF NOT EXISTS `index_doc_nodes_bookId` ON `doc_nodes` (`bookId`)")
        // lib_items has a bookId column but no foreign key or index. Its rows are not removed with
        // a book, and lookups by bookId scan the table.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `lib_items` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `text` TEXT NOT NULL, `asset` TEXT NOT NULL, `source` TEXT NOT NULL, `metaJson` TEXT NOT NULL, `bytes` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, `orderIndex` INTEGER NOT NULL, `bookId` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // usage_days is keyed by the day text, so each day has at most one row. A second plain
        // insert for the same day is rejected by the primary key unless it replaces or updates the
        // row.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `usage_days` (`day` TEXT NOT NULL, `activeMs` INTEGER NOT NULL, `aiCalls` INTEGER NOT NULL, `promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `estimatedCalls` INTEGER NOT NULL, PRIMARY KEY(`day`))")
        // loose_sessions stands alone: it has no foreign key, so its rows survive any book
        // deletion.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `loose_sessions` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `sessionJson` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // room_master_table is Room's own bookkeeping table. It is not an entity and is left out
        // of the drop, tracker and clear lists.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The single row uses id 42, and INSERT OR REPLACE overwrites it on a rerun instead of
        // adding a second row. If this hash differed from the first RoomOpenDelegate hash, Room
        // would refuse the file on the next open.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '98f36271fea7ebd3a293f8c8336e16a9')")
      }

      // Room calls this when it discards existing data before recreating the schema.
      // room_master_table is not dropped here; createAllTables rewrites its row afterwards.
      public override fun dropAllTables(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `books`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `volumes`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `chapters`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `doc_nodes`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `lib_items`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `usage_days`")
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `loose_sessions`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        SQLite.execSQL(connection, "PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Before migrations run, triggers Room keeps for FTS tables are dropped, so migration SQL
      // sees the tables alone. The empty shadow map in createInvalidationTracker shows this schema
      // declares no FTS tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Neither creation nor migration needs extra steps here; both hooks are left empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Room calls this after migrations to check that each table matches the entity layout.
      // Tables are checked in a fixed order, and the first mismatch returns false with a message
      // giving the expected and found TableInfo; Room then refuses to open the database. True is
      // returned only when all seven tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type affinity, not-null flag, position in the primary key and
        // default value text. For example, id is the first and only key column, so it gets 1,
        // while name gets 0.
        _columnsBooks.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("done", TableInfo.Column("done", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("intro", TableInfo.Column("intro", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("updated", TableInfo.Column("updated", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("todayWords", TableInfo.Column("todayWords", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("streak", TableInfo.Column("streak", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("doneWordsLabel", TableInfo.Column("doneWordsLabel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Default values are given as SQL literal text, so '{}' keeps its quotes, matching DEFAULT
        // '{}' in the books CREATE statement. The same holds for '' and 0 on the following
        // columns.
        _columnsBooks.put("dayLogJson", TableInfo.Column("dayLogJson", "TEXT", true, 0, "'{}'", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("wordsDate", TableInfo.Column("wordsDate", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastActiveDate", TableInfo.Column("lastActiveDate", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("lastChapterId", TableInfo.Column("lastChapterId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("outlineId", TableInfo.Column("outlineId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("sessionsJson", TableInfo.Column("sessionsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBooks.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Foreign keys and indices stay empty for books because its CREATE statement declares
        // none. An index or key added there must also be added here.
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks)
        val _existingBooks: TableInfo = read(connection, "books")
        if (!_infoBooks.equals(_existingBooks)) {
          // The message names the table and its entity class, then prints both layouts so the
          // differing column or constraint can be found.
          return RoomOpenDelegate.ValidationResult(false, """
              |books(com.daltedex.novel.data.db.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsVolumes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsVolumes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVolumes.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVolumes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVolumes.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVolumes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The arguments are the referenced table, the ON DELETE action, the ON UPDATE action, the
        // local columns and the referenced columns. They mirror the FOREIGN KEY clause in the
        // volumes DDL.
        _foreignKeysVolumes.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION", listOf("bookId"), listOf("id")))
        val _indicesVolumes: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique index on bookId in ascending order; its name, uniqueness, columns and sort
        // order all take part in the comparison.
        _indicesVolumes.add(TableInfo.Index("index_volumes_bookId", false, listOf("bookId"), listOf("ASC")))
        val _infoVolumes: TableInfo = TableInfo("volumes", _columnsVolumes, _foreignKeysVolumes, _indicesVolumes)
        val _existingVolumes: TableInfo = read(connection, "volumes")
        if (!_infoVolumes.equals(_existingVolumes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |volumes(com.daltedex.novel.data.db.VolumeEntity).
              | Expected:
              |""".trimMargin() + _infoVolumes + """
              |
              | Found:
              |""".trimMargin() + _existingVolumes)
        }
        val _columnsChapters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChapters.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("volumeId", TableInfo.Column("volumeId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("sent", TableInfo.Column("sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("paragraphs", TableInfo.Column("paragraphs", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChapters.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChapters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // The same cascade rule as volumes. A chapter row's bookId must name an existing book
        // while foreign keys are on, or the insert fails.
        _foreignKeysChapters.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION", listOf("bookId"), listOf("id")))
        val _indicesChapters: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChapters.add(TableInfo.Index("index_chapters_bookId", false, listOf("bookId"), listOf("ASC")))
        val _infoChapters: TableInfo = TableInfo("chapters", _columnsChapters, _foreignKeysChapters, _indicesChapters)
        val _existingChapters: TableInfo = read(connection, "chapters")
        if (!_infoChapters.equals(_existingChapters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |chapters(com.daltedex.novel.data.db.ChapterEntity).
              | Expected:
              |""".trimMargin() + _infoChapters + """
              |
              | Found:
              |""".trimMargin() + _existingChapters)
        }
        val _columnsDocNodes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDocNodes.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("parentId", TableInfo.Column("parentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("sent", TableInfo.Column("sent", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("body", TableInfo.Column("body", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocNodes.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDocNodes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // doc_nodes follows the same cascade rule as volumes and chapters; parentId gets no key
        // entry because the DDL gives it none.
        _foreignKeysDocNodes.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION", listOf("bookId"), listOf("id")))
        val _indicesDocNodes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDocNodes.add(TableInfo.Index("index_doc_nodes_bookId", false, listOf("bookId"), listOf("ASC")))
        val _infoDocNodes: TableInfo = TableInfo("doc_nodes", _columnsDocNodes, _foreignKeysDocNodes, _indicesDocNodes)
        val _existingDocNodes: TableInfo = read(connection, "doc_nodes")
        if (!_infoDocNodes.equals(_existingDocNodes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |doc_nodes(com.daltedex.novel.data.db.DocNodeEntity).
              | Expected:
              |""".trimMargin() + _infoDocNodes + """
              |
              | Found:
              |""".trimMargin() + _existingDocNodes)
        }
        val _columnsLibItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLibItems.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("asset", TableInfo.Column("asset", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("metaJson", TableInfo.Column("metaJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // bytes and updatedAt carry the default text "0", matching DEFAULT 0 in the lib_items DDL.
        _columnsLibItems.put("bytes", TableInfo.Column("bytes", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("orderIndex", TableInfo.Column("orderIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLibItems.put("bookId", TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLibItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLibItems: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLibItems: TableInfo = TableInfo("lib_items", _columnsLibItems, _foreignKeysLibItems, _indicesLibItems)
        val _existingLibItems: TableInfo = read(connection, "lib_items")
        if (!_infoLibItems.equals(_existingLibItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |lib_items(com.daltedex.novel.data.db.LibItemEntity).
              | Expected:
              |""".trimMargin() + _infoLibItems + """
              |
              | Found:
              |""".trimMargin() + _existingLibItems)
        }
        val _columnsUsageDays: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // day is the sole primary key column, with position 1, which backs the one-row-per-day
        // rule.
        _columnsUsageDays.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("activeMs", TableInfo.Column("activeMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("aiCalls", TableInfo.Column("aiCalls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("promptTokens", TableInfo.Column("promptTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("completionTokens", TableInfo.Column("completionTokens", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsageDays.put("estimatedCalls", TableInfo.Column("estimatedCalls", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsageDays: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsageDays: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsageDays: TableInfo = TableInfo("usage_days", _columnsUsageDays, _foreignKeysUsageDays, _indicesUsageDays)
        val _existingUsageDays: TableInfo = read(connection, "usage_days")
        if (!_infoUsageDays.equals(_existingUsageDays)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |usage_days(com.daltedex.novel.data.db.UsageDayEntity).
              | Expected:
              |""".trimMargin() + _infoUsageDays + """
              |
              | Found:
              |""".trimMargin() + _existingUsageDays)
        }
        val _columnsLooseSessions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLooseSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseSessions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseSessions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseSessions.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLooseSessions.put("sessionJson", TableInfo.Column("sessionJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLooseSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLooseSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLooseSessions: TableInfo = TableInfo("loose_sessions", _columnsLooseSessions, _foreignKeysLooseSessions, _indicesLooseSessions)
        val _existingLooseSessions: TableInfo = read(connection, "loose_sessions")
        if (!_infoLooseSessions.equals(_existingLooseSessions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |loose_sessions(com.daltedex.novel.data.db.LooseSessionEntity).
              | Expected:
              |""".trimMargin() + _infoLooseSessions + """
              |
              | Found:
              |""".trimMargin() + _existingLooseSessions)
        }
        // This is reached only when every table matched, so the result carries no message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the tables whose writes Room reports to observers such as query flows. The shadow map is
   * empty because there are no FTS tables, and the view map is empty because the schema defines no
   * views. A table left out here would get no change notifications.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "volumes", "chapters", "doc_nodes", "lib_items", "usage_days", "loose_sessions")
  }

  public override fun clearAllTables() {
    // Deletes every row but keeps the tables. The true flag tells Room the schema has foreign
    // keys, so it defers their checks until the transaction ends; this lets books be emptied
    // before the tables that reference it.
    super.performClear(true, "books", "volumes", "chapters", "doc_nodes", "lib_items", "usage_days", "loose_sessions")
  }

  /**
   * Maps the DAO class to the converter classes its code needs. Room checks these against
   * converters supplied to the builder and fails if a required one is missing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(NovelDao::class, NovelDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so Room has nothing to instantiate.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * With no auto-migrations, moving an older file to version 12 depends on Migration objects or
   * fallback settings given to the Room builder.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily built NovelDao on every call.
   */
  public override fun novel(): NovelDao = _novelDao.value
}

/** androidx.sqlite's execSQL is an extension; Kotlin can't call its file facade SQLite by name. */
private object SQLite {
  /**
   * Forwards to the androidx.sqlite execSQL extension, which runs one statement and throws if
   * SQLite rejects it. Every schema statement above goes through here.
   */
  fun execSQL(connection: SQLiteConnection, sql: String) = connection.execSQL(sql)
}
