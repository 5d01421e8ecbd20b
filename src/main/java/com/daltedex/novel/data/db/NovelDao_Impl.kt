/*
 * Maps seven SQLite tables to entity objects for NovelDao through the Room runtime. Each write
 * goes through a per-table insert adapter that binds entity fields by position into an INSERT OR
 * REPLACE statement. Each read prepares a SELECT, resolves column positions by name once, then
 * steps through the rows, building one entity per row. Writes ask performSuspending for a writable
 * connection inside a transaction, while reads ask for a read-only connection with none. The only
 * shared state is the RoomDatabase handle and the adapters built once at construction, and every
 * prepared statement is closed in a finally block.
 */
package com.daltedex.novel.data.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * These suppressions silence warnings about unchecked casts, the underscore-prefixed local names
 * and null comparisons, and they change nothing at runtime.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "SENSELESS_COMPARISON")
public class NovelDao_Impl(
  __db: RoomDatabase,
) : NovelDao() {
  /**
   * This is the handle every read and write passes to performSuspending or
   * performInTransactionSuspending, and it is the only place connections come from in this class.
   */
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  /**
   * There is one adapter per table, each built once in the init block below and reused by every
   * put call, so the SQL text and bind order for a table live in exactly one spot.
   */
  private val __insertAdapterOfUsageDayEntity: EntityInsertAdapter<UsageDayEntity>
  private val __insertAdapterOfBookEntity: EntityInsertAdapter<BookEntity>
  private val __insertAdapterOfVolumeEntity: EntityInsertAdapter<VolumeEntity>
  private val __insertAdapterOfChapterEntity: EntityInsertAdapter<ChapterEntity>
  private val __insertAdapterOfDocNodeEntity: EntityInsertAdapter<DocNodeEntity>
  private val __insertAdapterOfLibItemEntity: EntityInsertAdapter<LibItemEntity>
  private val __insertAdapterOfLooseSessionEntity: EntityInsertAdapter<LooseSessionEntity>
  /**
   * Each adapter pairs a column list in createQuery with a bind function whose 1-based indices
   * follow that list exactly. Adding, removing or reordering a column means changing both
   * together, or values silently land in the wrong column.
   */
  init {
    this.__insertAdapterOfUsageDayEntity = object : EntityInsertAdapter<UsageDayEntity>() {
      // INSERT OR REPLACE means that a new row clashing with an existing row on a primary-key or
      // unique constraint deletes the old row and inserts this one, instead of failing the write.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `usage_days` (`day`,`activeMs`,`aiCalls`,`promptTokens`,`completionTokens`,`estimatedCalls`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: UsageDayEntity) {
        statement.bindText(1, entity.day)
        statement.bindLong(2, entity.activeMs)
        // Int counters widen to Long for binding, and the readers narrow them back with toInt, so
        // a stored value outside the Int range keeps only its low 32 bits: 4294967297 reads back
        // as 1.
        statement.bindLong(3, entity.aiCalls.toLong())
        statement.bindLong(4, entity.promptTokens)
        statement.bindLong(5, entity.completionTokens)
        statement.bindLong(6, entity.estimatedCalls.toLong())
      }
    }
    this.__insertAdapterOfBookEntity = object : EntityInsertAdapter<BookEntity>() {
      // There are seventeen columns and seventeen placeholders, and the binds below follow the
      // same order, from id at position 1 to deletedAt at position 17.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `books` (`id`,`name`,`done`,`intro`,`updated`,`todayWords`,`streak`,`doneWordsLabel`,`dayLogJson`,`wordsDate`,`lastActiveDate`,`updatedAt`,`lastChapterId`,`outlineId`,`sessionsJson`,`orderIndex`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        // SQLite has no boolean type, so done is stored as 1 for true and 0 for false, and books()
        // turns any nonzero value back into true.
        val _tmp: Int = if (entity.done) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.intro)
        statement.bindText(5, entity.updated)
        statement.bindLong(6, entity.todayWords.toLong())
        statement.bindLong(7, entity.streak.toLong())
        statement.bindText(8, entity.doneWordsLabel)
        statement.bindText(9, entity.dayLogJson)
        statement.bindText(10, entity.wordsDate)
        statement.bindText(11, entity.lastActiveDate)
        // updatedAt is already a Long and binds without conversion, like deletedAt at position 17.
        statement.bindLong(12, entity.updatedAt)
        statement.bindText(13, entity.lastChapterId)
        statement.bindText(14, entity.outlineId)
        statement.bindText(15, entity.sessionsJson)
        statement.bindLong(16, entity.orderIndex.toLong())
        statement.bindLong(17, entity.deletedAt)
      }
    }
    this.__insertAdapterOfVolumeEntity = object : EntityInsertAdapter<VolumeEntity>() {
      // A volume row holds only its id, a book reference, a title and orderIndex, which is the
      // column volumes() sorts on.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `volumes` (`id`,`bookId`,`title`,`orderIndex`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VolumeEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.bookId)
        statement.bindText(3, entity.title)
        // orderIndex is an Int and widens to Long here, so the narrowing rule in the readers
        // applies to it too.
        statement.bindLong(4, entity.orderIndex.toLong())
      }
    }
    this.__insertAdapterOfChapterEntity = object : EntityInsertAdapter<ChapterEntity>() {
      // The column order here must stay aligned with the ChapterEntity constructor order used in
      // chapters(), because both the binds and the reads are positional.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `chapters` (`id`,`bookId`,`volumeId`,`name`,`sent`,`paragraphs`,`orderIndex`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ChapterEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.bookId)
        statement.bindText(3, entity.volumeId)
        statement.bindText(4, entity.name)
        // The sent flag is stored as 1 or 0, the same way as done in the books adapter.
        val _tmp: Int = if (entity.sent) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.paragraphs)
        statement.bindLong(7, entity.orderIndex.toLong())
        statement.bindLong(8, entity.deletedAt)
      }
    }
    this.__insertAdapterOfDocNodeEntity = object : EntityInsertAdapter<DocNodeEntity>() {
      // The shape matches chapters, with parentId and body in the slots where chapters bind
      // volumeId and paragraphs, positions 3 and 6.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `doc_nodes` (`id`,`bookId`,`parentId`,`title`,`sent`,`body`,`orderIndex`,`deletedAt`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DocNodeEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.bookId)
        // parentId is bound as plain text, so nothing in this adapter checks that it names an
        // existing doc node.
        statement.bindText(3, entity.parentId)
        statement.bindText(4, entity.title)
        val _tmp: Int = if (entity.sent) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindText(6, entity.body)
        statement.bindLong(7, entity.orderIndex.toLong())
        statement.bindLong(8, entity.deletedAt)
      }
    }
    this.__insertAdapterOfLibItemEntity = object : EntityInsertAdapter<LibItemEntity>() {
      // In this table bookId is the last column, at position 12, whereas the other book-linked
      // tables bind it second.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `lib_items` (`id`,`kind`,`title`,`text`,`asset`,`source`,`metaJson`,`bytes`,`createdAt`,`updatedAt`,`orderIndex`,`bookId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LibItemEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.title)
        statement.bindText(4, entity.text)
        statement.bindText(5, entity.asset)
        statement.bindText(6, entity.source)
        statement.bindText(7, entity.metaJson)
        // bytes, createdAt and updatedAt are Long values and bind directly. Only orderIndex, at
        // position 11, needs widening.
        statement.bindLong(8, entity.bytes)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindLong(11, entity.orderIndex.toLong())
        // The bookId bound here is read back in lib() as the last constructor argument, keeping
        // both ends at position 12.
        statement.bindText(12, entity.bookId)
      }
    }
    this.__insertAdapterOfLooseSessionEntity = object : EntityInsertAdapter<LooseSessionEntity>() {
      // Loose sessions have no bookId or orderIndex column, which is why looseSessions() cannot
      // sort by position.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `loose_sessions` (`id`,`title`,`createdAt`,`deletedAt`,`sessionJson`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LooseSessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindLong(3, entity.createdAt)
        // deletedAt binds as a raw Long, and nothing in this class filters rows by it on read or
        // delete.
        statement.bindLong(4, entity.deletedAt)
        statement.bindText(5, entity.sessionJson)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection and run the insert inside a
   * transaction, so this single row commits only if the adapter returns normally.
   */
  public override suspend fun putUsage(row: UsageDayEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfUsageDayEntity.insert(_connection, row)
  }

  /**
   * The adapter prepares its statement once, then binds and steps it for each list item, all
   * inside one transaction. An empty list writes nothing. An exception on any item rolls back the
   * rows this call already wrote. Two items that clash on a key leave only the later one.
   */
  public override suspend fun putBooks(items: List<BookEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookEntity.insert(_connection, items)
  }

  /**
   * Volumes follow the same per-item replace and single-transaction rule as putBooks, so a failed
   * item leaves this call's earlier volumes unwritten.
   */
  public override suspend fun putVolumes(items: List<VolumeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVolumeEntity.insert(_connection, items)
  }

  /**
   * For chapters, a list holding two entries that share a conflicting key ends with the later
   * entry's values in the table.
   */
  public override suspend fun putChapters(items: List<ChapterEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChapterEntity.insert(_connection, items)
  }

  /**
   * Doc nodes are written in list order, and that order matters only when two items clash on a
   * key.
   */
  public override suspend fun putDocs(items: List<DocNodeEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocNodeEntity.insert(_connection, items)
  }

  /**
   * Library items are written one by one on the same writable connection, and they commit together
   * when the block returns.
   */
  public override suspend fun putLib(items: List<LibItemEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLibItemEntity.insert(_connection, items)
  }

  /**
   * Loose sessions use the same write path, and an empty list prepares the statement but inserts
   * no row.
   */
  public override suspend fun putLooseSessions(items: List<LooseSessionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLooseSessionEntity.insert(_connection, items)
  }

  // Runs the base implementation inside a single transaction.
  public override suspend fun replaceAll(
    books: List<BookEntity>,
    volumes: List<VolumeEntity>,
    chapters: List<ChapterEntity>,
    docs: List<DocNodeEntity>,
    lib: List<LibItemEntity>,
    loose: List<LooseSessionEntity>,
  ): Unit = performInTransactionSuspending(__db) {
    // If the base implementation throws, the transaction helper rolls everything back, so no part
    // of the new data is committed. On a normal return the whole set commits at once.
    super.replaceAll(books, volumes, chapters, docs, lib, loose)
  }

  public override suspend fun books(): List<BookEntity> {
    // Every row comes back, with no filter on deletedAt. Rows that share an orderIndex have no
    // defined order between them.
    val _sql: String = "SELECT * FROM books ORDER BY orderIndex"
    // The arguments true and false ask for a read-only connection with no transaction around the
    // read.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop. A missing column throws
        // here, before any row is read, rather than partway through the list.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDone: Int = getColumnIndexOrThrow(_stmt, "done")
        val _columnIndexOfIntro: Int = getColumnIndexOrThrow(_stmt, "intro")
        val _columnIndexOfUpdated: Int = getColumnIndexOrThrow(_stmt, "updated")
        val _columnIndexOfTodayWords: Int = getColumnIndexOrThrow(_stmt, "todayWords")
        val _columnIndexOfStreak: Int = getColumnIndexOrThrow(_stmt, "streak")
        val _columnIndexOfDoneWordsLabel: Int = getColumnIndexOrThrow(_stmt, "doneWordsLabel")
        val _columnIndexOfDayLogJson: Int = getColumnIndexOrThrow(_stmt, "dayLogJson")
        val _columnIndexOfWordsDate: Int = getColumnIndexOrThrow(_stmt, "wordsDate")
        val _columnIndexOfLastActiveDate: Int = getColumnIndexOrThrow(_stmt, "lastActiveDate")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfLastChapterId: Int = getColumnIndexOrThrow(_stmt, "lastChapterId")
        val _columnIndexOfOutlineId: Int = getColumnIndexOrThrow(_stmt, "outlineId")
        val _columnIndexOfSessionsJson: Int = getColumnIndexOrThrow(_stmt, "sessionsJson")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // The list starts empty, so a table with no rows yields an empty list, never null.
        val _result: MutableList<BookEntity> = mutableListOf()
        // step() returns true while a row is available and false after the last one, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: BookEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDone: Boolean
          val _tmp: Int
          // Any nonzero stored value counts as true: 1 and 2 both give true, and only 0 gives
          // false.
          _tmp = _stmt.getLong(_columnIndexOfDone).toInt()
          _tmpDone = _tmp != 0
          val _tmpIntro: String
          _tmpIntro = _stmt.getText(_columnIndexOfIntro)
          val _tmpUpdated: String
          _tmpUpdated = _stmt.getText(_columnIndexOfUpdated)
          val _tmpTodayWords: Int
          // Narrowing with toInt keeps the low 32 bits of the stored integer, as for streak and
          // orderIndex below.
          _tmpTodayWords = _stmt.getLong(_columnIndexOfTodayWords).toInt()
          val _tmpStreak: Int
          _tmpStreak = _stmt.getLong(_columnIndexOfStreak).toInt()
          val _tmpDoneWordsLabel: String
          _tmpDoneWordsLabel = _stmt.getText(_columnIndexOfDoneWordsLabel)
          val _tmpDayLogJson: String
          _tmpDayLogJson = _stmt.getText(_columnIndexOfDayLogJson)
          val _tmpWordsDate: String
          _tmpWordsDate = _stmt.getText(_columnIndexOfWordsDate)
          val _tmpLastActiveDate: String
          _tmpLastActiveDate = _stmt.getText(_columnIndexOfLastActiveDate)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpLastChapterId: String
          _tmpLastChapterId = _stmt.getText(_columnIndexOfLastChapterId)
          val _tmpOutlineId: String
          _tmpOutlineId = _stmt.getText(_columnIndexOfOutlineId)
          val _tmpSessionsJson: String
          _tmpSessionsJson = _stmt.getText(_columnIndexOfSessionsJson)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          // The arguments are positional and must match the BookEntity constructor order, which
          // here matches the insert column order as well.
          _item = BookEntity(_tmpId,_tmpName,_tmpDone,_tmpIntro,_tmpUpdated,_tmpTodayWords,_tmpStreak,_tmpDoneWordsLabel,_tmpDayLogJson,_tmpWordsDate,_tmpLastActiveDate,_tmpUpdatedAt,_tmpLastChapterId,_tmpOutlineId,_tmpSessionsJson,_tmpOrderIndex,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or a getter throws
        // partway through the rows.
        _stmt.close()
      }
    }
  }

  public override suspend fun volumes(): List<VolumeEntity> {
    // This is the same read pattern as books(), with four columns. Volumes of every book come back
    // together, sorted only by orderIndex.
    val _sql: String = "SELECT * FROM volumes ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        // orderIndex is read as Long and narrowed to Int at the row level, below.
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _result: MutableList<VolumeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: VolumeEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(_columnIndexOfBookId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          _item = VolumeEntity(_tmpId,_tmpBookId,_tmpTitle,_tmpOrderIndex)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun chapters(): List<ChapterEntity> {
    // Chapters of all books and volumes share one ordering by orderIndex, so callers must group
    // them by bookId or volumeId themselves.
    val _sql: String = "SELECT * FROM chapters ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _columnIndexOfVolumeId: Int = getColumnIndexOrThrow(_stmt, "volumeId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _columnIndexOfParagraphs: Int = getColumnIndexOrThrow(_stmt, "paragraphs")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        // deletedAt is read but not used to skip rows, so every chapter is returned.
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<ChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ChapterEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(_columnIndexOfBookId)
          val _tmpVolumeId: String
          _tmpVolumeId = _stmt.getText(_columnIndexOfVolumeId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSent: Boolean
          val _tmp: Int
          // sent is decoded with the same nonzero-means-true rule as done in books().
          _tmp = _stmt.getLong(_columnIndexOfSent).toInt()
          _tmpSent = _tmp != 0
          val _tmpParagraphs: String
          _tmpParagraphs = _stmt.getText(_columnIndexOfParagraphs)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          // Eight positional arguments must line up with the ChapterEntity constructor and the
          // eight-column insert order.
          _item = ChapterEntity(_tmpId,_tmpBookId,_tmpVolumeId,_tmpName,_tmpSent,_tmpParagraphs,_tmpOrderIndex,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun docs(): List<DocNodeEntity> {
    // This query returns every doc node across all books, sorted by orderIndex alone, so the
    // parentId nesting is not reflected in the order.
    val _sql: String = "SELECT * FROM doc_nodes ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        // parentId is read as text without checking that the node it names exists in the result.
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parentId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfSent: Int = getColumnIndexOrThrow(_stmt, "sent")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<DocNodeEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DocNodeEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpBookId: String
          _tmpBookId = _stmt.getText(_columnIndexOfBookId)
          val _tmpParentId: String
          // A doc node whose parent is absent from the table still appears, with its parentId
          // unchanged.
          _tmpParentId = _stmt.getText(_columnIndexOfParentId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpSent: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSent).toInt()
          _tmpSent = _tmp != 0
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item = DocNodeEntity(_tmpId,_tmpBookId,_tmpParentId,_tmpTitle,_tmpSent,_tmpBody,_tmpOrderIndex,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun lib(): List<LibItemEntity> {
    // Library items of all books come back in one list, sorted by orderIndex.
    val _sql: String = "SELECT * FROM lib_items ORDER BY orderIndex"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfAsset: Int = getColumnIndexOrThrow(_stmt, "asset")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfMetaJson: Int = getColumnIndexOrThrow(_stmt, "metaJson")
        val _columnIndexOfBytes: Int = getColumnIndexOrThrow(_stmt, "bytes")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfOrderIndex: Int = getColumnIndexOrThrow(_stmt, "orderIndex")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "bookId")
        val _result: MutableList<LibItemEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LibItemEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpAsset: String
          _tmpAsset = _stmt.getText(_columnIndexOfAsset)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpMetaJson: String
          _tmpMetaJson = _stmt.getText(_columnIndexOfMetaJson)
          val _tmpBytes: Long
          _tmpBytes = _stmt.getLong(_columnIndexOfBytes)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpOrderIndex: Int
          _tmpOrderIndex = _stmt.getLong(_columnIndexOfOrderIndex).toInt()
          // This local holds the bookId column and is passed last, matching the LibItemEntity
          // constructor order.
          val _tmpBookId_1: String
          _tmpBookId_1 = _stmt.getText(_columnIndexOfBookId)
          // Twelve positional arguments must follow the lib_items column order, where bookId sits
          // at the end.
          _item = LibItemEntity(_tmpId,_tmpKind,_tmpTitle,_tmpText,_tmpAsset,_tmpSource,_tmpMetaJson,_tmpBytes,_tmpCreatedAt,_tmpUpdatedAt,_tmpOrderIndex,_tmpBookId_1)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun usage(): List<UsageDayEntity> {
    // Sorting is by the day column's stored values, not by insertion order.
    val _sql: String = "SELECT * FROM usage_days ORDER BY day"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        // activeMs and both token totals are Long end to end, and only the two call counters are
        // narrowed to Int.
        val _columnIndexOfActiveMs: Int = getColumnIndexOrThrow(_stmt, "activeMs")
        val _columnIndexOfAiCalls: Int = getColumnIndexOrThrow(_stmt, "aiCalls")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfEstimatedCalls: Int = getColumnIndexOrThrow(_stmt, "estimatedCalls")
        val _result: MutableList<UsageDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UsageDayEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpActiveMs: Long
          _tmpActiveMs = _stmt.getLong(_columnIndexOfActiveMs)
          val _tmpAiCalls: Int
          // aiCalls is narrowed with toInt, so a stored count past Int.MAX_VALUE reads back with
          // only its low 32 bits.
          _tmpAiCalls = _stmt.getLong(_columnIndexOfAiCalls).toInt()
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpEstimatedCalls: Int
          _tmpEstimatedCalls = _stmt.getLong(_columnIndexOfEstimatedCalls).toInt()
          _item = UsageDayEntity(_tmpDay,_tmpActiveMs,_tmpAiCalls,_tmpPromptTokens,_tmpCompletionTokens,_tmpEstimatedCalls)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun usageSince(from: String): List<UsageDayEntity> {
    // This returns only rows whose day compares greater than or equal to from under SQLite's
    // comparison rules, in day order. A from later than every stored day gives an empty list.
    val _sql: String = "SELECT * FROM usage_days WHERE day >= ? ORDER BY day"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The single placeholder is bound at index 1 before the first step(). Left unbound it
        // would be NULL, and day >= NULL matches no row.
        var _argIndex: Int = 1
        // from is bound as text, so the comparison uses text semantics unless the day column's
        // affinity converts it.
        _stmt.bindText(_argIndex, from)
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfActiveMs: Int = getColumnIndexOrThrow(_stmt, "activeMs")
        val _columnIndexOfAiCalls: Int = getColumnIndexOrThrow(_stmt, "aiCalls")
        val _columnIndexOfPromptTokens: Int = getColumnIndexOrThrow(_stmt, "promptTokens")
        val _columnIndexOfCompletionTokens: Int = getColumnIndexOrThrow(_stmt, "completionTokens")
        val _columnIndexOfEstimatedCalls: Int = getColumnIndexOrThrow(_stmt, "estimatedCalls")
        val _result: MutableList<UsageDayEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: UsageDayEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpActiveMs: Long
          _tmpActiveMs = _stmt.getLong(_columnIndexOfActiveMs)
          val _tmpAiCalls: Int
          _tmpAiCalls = _stmt.getLong(_columnIndexOfAiCalls).toInt()
          val _tmpPromptTokens: Long
          _tmpPromptTokens = _stmt.getLong(_columnIndexOfPromptTokens)
          val _tmpCompletionTokens: Long
          _tmpCompletionTokens = _stmt.getLong(_columnIndexOfCompletionTokens)
          val _tmpEstimatedCalls: Int
          _tmpEstimatedCalls = _stmt.getLong(_columnIndexOfEstimatedCalls).toInt()
          _item = UsageDayEntity(_tmpDay,_tmpActiveMs,_tmpAiCalls,_tmpPromptTokens,_tmpCompletionTokens,_tmpEstimatedCalls)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun bookCount(): Int {
    // COUNT(*) yields one row even for an empty table, so the first branch supplies the 0 in that
    // case.
    val _sql: String = "SELECT COUNT(*) FROM books"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // The else branch gives 0 when step() finds no row at all, so the method never reads a
        // column from a missing row.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 by position, because there is no named column to look
          // up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun looseSessions(): List<LooseSessionEntity> {
    // There is no ORDER BY, so rows arrive in whatever order SQLite scans the table, and that
    // order can change between calls.
    val _sql: String = "SELECT * FROM loose_sessions"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfSessionJson: Int = getColumnIndexOrThrow(_stmt, "sessionJson")
        val _result: MutableList<LooseSessionEntity> = mutableListOf()
        // Each row becomes one LooseSessionEntity, and an empty table gives an empty list.
        while (_stmt.step()) {
          val _item: LooseSessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpSessionJson: String
          _tmpSessionJson = _stmt.getText(_columnIndexOfSessionJson)
          _item = LooseSessionEntity(_tmpId,_tmpTitle,_tmpCreatedAt,_tmpDeletedAt,_tmpSessionJson)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearBooks(): Unit {
    // With no WHERE clause, every row of books is removed, whatever deletedAt holds.
    val _sql: String = "DELETE FROM books"
    // The DELETE runs on a writable connection inside a transaction, so the removal is
    // all-or-nothing.
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step executes the DELETE. Its boolean result is ignored, because a DELETE
        // returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLib(): Unit {
    // Every library item is removed for all books at once, since no bookId condition narrows the
    // delete.
    val _sql: String = "DELETE FROM lib_items"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLooseSessions(): Unit {
    // Every loose session is removed, including rows with any deletedAt value.
    val _sql: String = "DELETE FROM loose_sessions"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The mapping above binds and reads only text and long values directly, so the list of
     * converter classes it needs is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
