/*
 * Defines the app's Room database: seven entity tables at schema version 12, reached through a
 * single DAO, with one shared instance per process built lazily by get. When an older file is
 * opened, Room chains the migration objects below by their start and end versions and runs their
 * raw SQL in order, so each one assumes the tables and columns left by the step before it. Several
 * steps rebuild a table by copying it into a new table, dropping the old one and renaming, and
 * then re-create the bookId index that the drop removed. The 9→12 step jumps straight from version
 * 9 to version 12.
 */
package com.daltedex.novel.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * After migrating, Room checks the resulting schema against these entity classes, so each
 * migration's final columns, types and NOT NULL flags must line up with the entities or opening
 * throws; exportSchema = false means no schema JSON is written at build time.
 */
@Database(
    entities = [BookEntity::class, VolumeEntity::class, ChapterEntity::class, DocNodeEntity::class, LibItemEntity::class, UsageDayEntity::class, LooseSessionEntity::class],
    version = 12,
    exportSchema = false,
)
abstract class NovelDatabase : RoomDatabase() {
    /**
     * Room generates the body; this is the only DAO, so all queries go through it after get has
     * returned an instance.
     */
    abstract fun novel(): NovelDao

    companion object {
        /**
         * Volatile makes the instance written inside the synchronized block visible to the
         * unlocked read at the top of get on other threads.
         */
        @Volatile
        private var instance: NovelDatabase? = null

        // 迁移 1→2：新增 insp_items 表，仅建表、不动既有数据
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Unlike the tables added in 4→5, bookId here has no foreign key, so deleting a
                // book does not cascade to these rows.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `insp_items` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, " +
                        "`bookId` TEXT NOT NULL, `whenLabel` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))",
                )
            }
        }

        // 迁移 2→3：books 加 deletedAt（默认 0）
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite will only add a NOT NULL column if it has a default, so every existing
                // book gets 0.
                db.execSQL("ALTER TABLE `books` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 3→4：books 加 dayLogJson/wordsDate/lastActiveDate/updatedAt
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing books get an empty JSON object and empty date strings, so readers of
                // these columns must accept '' as "not set".
                db.execSQL("ALTER TABLE `books` ADD COLUMN `dayLogJson` TEXT NOT NULL DEFAULT '{}'")
                db.execSQL("ALTER TABLE `books` ADD COLUMN `wordsDate` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `books` ADD COLUMN `lastActiveDate` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `books` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 4→5：books 加 lastChapterId；新增 volumes 表，给有章节的书建默认卷；
        //   chapters 重建加 volumeId 指向默认卷；ref_items 数据迁入新表 doc_nodes
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `books` ADD COLUMN `lastChapterId` TEXT NOT NULL DEFAULT ''")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `volumes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, " +
                        "`title` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                // The index name follows Room's index_<table>_<column> pattern, which is what Room
                // compares when it validates the schema.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_volumes_bookId` ON `volumes` (`bookId`)")
                // 有章节的书各建一个默认卷，id 为 'def-' + 书 id，标题为空
                db.execSQL(
                    "INSERT INTO `volumes` (`id`, `bookId`, `title`, `orderIndex`) " +
                        "SELECT 'def-' || `id`, `id`, '', 0 FROM `books` " +
                        "WHERE EXISTS (SELECT 1 FROM `chapters` WHERE `chapters`.`bookId` = `books`.`id`)",
                )
                // 重建 chapters：补 volumeId（指向本书默认卷），其余列原样
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `chapters_new` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, " +
                        "`volumeId` TEXT NOT NULL, `name` TEXT NOT NULL, `sent` INTEGER NOT NULL, " +
                        "`paragraphs` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                // Each chapter's volumeId is built the same way as the default volume ids above,
                // so a chapter of book "b1" points to "def-b1".
                db.execSQL(
                    "INSERT INTO `chapters_new` (`id`, `bookId`, `volumeId`, `name`, `sent`, `paragraphs`, `orderIndex`) " +
                        "SELECT `id`, `bookId`, 'def-' || `bookId`, `name`, `sent`, `paragraphs`, `orderIndex` FROM `chapters`",
                )
                // Dropping the old table also drops its index, which is why the bookId index is
                // created again after the rename.
                db.execSQL("DROP TABLE `chapters`")
                db.execSQL("ALTER TABLE `chapters_new` RENAME TO `chapters`")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_chapters_bookId` ON `chapters` (`bookId`)")
                // ref_items 数据迁入 doc_nodes：旧条目 parentId=''、isFolder=0，排序保留
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `doc_nodes` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, " +
                        "`parentId` TEXT NOT NULL, `isFolder` INTEGER NOT NULL, `title` TEXT NOT NULL, " +
                        "`sent` INTEGER NOT NULL, `body` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`), FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_doc_nodes_bookId` ON `doc_nodes` (`bookId`)")
                // Old reference items all land at the root (parentId '') as non-folders, keeping
                // their ids, text and orderIndex.
                db.execSQL(
                    "INSERT INTO `doc_nodes` (`id`, `bookId`, `parentId`, `isFolder`, `title`, `sent`, `body`, `orderIndex`) " +
                        "SELECT `id`, `bookId`, '', 0, `title`, `sent`, `body`, `orderIndex` FROM `ref_items`",
                )
                db.execSQL("DROP TABLE `ref_items`")
            }
        }

        // 迁移 5→6：books 加 outlineId；指向书根下标题为「大纲」的文档，没有的书新建一篇空大纲
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `books` ADD COLUMN `outlineId` TEXT NOT NULL DEFAULT ''")
                // 取书根下标题为「大纲」的首个非文件夹文档回填 outlineId
                db.execSQL(
                    "UPDATE `books` SET `outlineId` = " +
                        "(SELECT `d`.`id` FROM `doc_nodes` `d` WHERE `d`.`bookId` = `books`.`id` AND `d`.`parentId` = '' " +
                        "AND `d`.`isFolder` = 0 AND `d`.`title` = '大纲' ORDER BY `d`.`orderIndex` LIMIT 1) " +
                        "WHERE `outlineId` = '' AND EXISTS (SELECT 1 FROM `doc_nodes` `d` WHERE `d`.`bookId` = `books`.`id` " +
                        "AND `d`.`parentId` = '' AND `d`.`isFolder` = 0 AND `d`.`title` = '大纲')",
                )
                // 仍无大纲的书：新建空大纲（id 为 'ol-' + 书 id，排在该书根文档最前），再回填 outlineId
                db.execSQL(
                    "INSERT INTO `doc_nodes` (`id`, `bookId`, `parentId`, `isFolder`, `title`, `sent`, `body`, `orderIndex`) " +
                        "SELECT 'ol-' || `b`.`id`, `b`.`id`, '', 0, '大纲', 0, '', " +
                        "COALESCE((SELECT MIN(`d`.`orderIndex`) - 1 FROM `doc_nodes` `d` WHERE `d`.`bookId` = `b`.`id` AND `d`.`parentId` = ''), 0) " +
                        "FROM `books` `b` WHERE `b`.`outlineId` = ''",
                )
                // This must run after the insert, since the insert picks its books by outlineId =
                // '' and this update clears that condition.
                db.execSQL("UPDATE `books` SET `outlineId` = 'ol-' || `id` WHERE `outlineId` = ''")
            }
        }

        // 迁移 6→7：doc_nodes 去 isFolder 列，走重建表，保留 bookId 索引
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite on older Android versions has no DROP COLUMN, hence the copy and rename;
                // rows that were folders are copied like any other row and only the flag is lost.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `doc_nodes_new` (`id` TEXT NOT NULL, `bookId` TEXT NOT NULL, " +
                        "`parentId` TEXT NOT NULL, `title` TEXT NOT NULL, `sent` INTEGER NOT NULL, " +
                        "`body` TEXT NOT NULL, `orderIndex` INTEGER NOT NULL, PRIMARY KEY(`id`), " +
                        "FOREIGN KEY(`bookId`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL(
                    "INSERT INTO `doc_nodes_new` (`id`, `bookId`, `parentId`, `title`, `sent`, `body`, `orderIndex`) " +
                        "SELECT `id`, `bookId`, `parentId`, `title`, `sent`, `body`, `orderIndex` FROM `doc_nodes`",
                )
                db.execSQL("DROP TABLE `doc_nodes`")
                db.execSQL("ALTER TABLE `doc_nodes_new` RENAME TO `doc_nodes`")
                // The drop above removed the old index, so it is re-created under the same name.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_doc_nodes_bookId` ON `doc_nodes` (`bookId`)")
            }
        }

        // 迁移 7→8：chapters/doc_nodes 加 deletedAt 列（默认 0）
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing chapters and documents get deletedAt 0.
                db.execSQL("ALTER TABLE `chapters` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `doc_nodes` ADD COLUMN `deletedAt` INTEGER NOT NULL DEFAULT 0")
            }
        }

        // 迁移 8→9：insp_items 去 whenLabel、加 createdAt（旧数据为 0），走重建表
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // whenLabel has no counterpart in the new table, so its text is discarded, and
                // every copied row gets createdAt 0.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `insp_items_new` (`id` TEXT NOT NULL, `text` TEXT NOT NULL, " +
                        "`bookId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `orderIndex` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))",
                )
                db.execSQL(
                    "INSERT INTO `insp_items_new` (`id`, `text`, `bookId`, `createdAt`, `orderIndex`) " +
                        "SELECT `id`, `text`, `bookId`, 0, `orderIndex` FROM `insp_items`",
                )
                db.execSQL("DROP TABLE `insp_items`")
                db.execSQL("ALTER TABLE `insp_items_new` RENAME TO `insp_items`")
            }
        }

        // 迁移 9→12：灵感并入资料库（lib_items，作随手记），新增 usage_days、loose_sessions
        private val MIGRATION_9_12 = object : Migration(9, 12) {
            // Because this one object goes from 9 to 12, a database stored at version 10 or 11 has
            // no path through the registered migrations.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `lib_items` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, " +
                        "`text` TEXT NOT NULL, `asset` TEXT NOT NULL, `source` TEXT NOT NULL, `metaJson` TEXT NOT NULL, " +
                        "`bytes` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, " +
                        "`orderIndex` INTEGER NOT NULL, `bookId` TEXT NOT NULL, PRIMARY KEY(`id`))",
                )
                // Each old item becomes a 'note' with an empty title, asset and source, '{}' meta,
                // and updatedAt equal to createdAt (so 0 for rows carried over by the 8→9 step);
                // bytes is left to its default of 0.
                db.execSQL(
                    "INSERT INTO `lib_items` (`id`, `kind`, `title`, `text`, `asset`, `source`, `metaJson`, `createdAt`, `updatedAt`, `orderIndex`, `bookId`) " +
                        "SELECT `id`, 'note', '', `text`, '', '', '{}', `createdAt`, `createdAt`, `orderIndex`, `bookId` FROM `insp_items`",
                )
                db.execSQL("DROP TABLE `insp_items`")
                // day is the primary key, so each day string holds one row of counters.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `usage_days` (`day` TEXT NOT NULL, `activeMs` INTEGER NOT NULL, `aiCalls` INTEGER NOT NULL, " +
                        "`promptTokens` INTEGER NOT NULL, `completionTokens` INTEGER NOT NULL, `estimatedCalls` INTEGER NOT NULL, PRIMARY KEY(`day`))",
                )
                // loose_sessions stores each session as a JSON string in sessionJson and has no
                // bookId column.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `loose_sessions` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, " +
                        "`deletedAt` INTEGER NOT NULL, `sessionJson` TEXT NOT NULL, PRIMARY KEY(`id`))",
                )
            }
        }

        /**
         * Using applicationContext keeps the shared instance from holding on to whatever Activity
         * or Service called get; build() only configures Room, and the migrations run the first
         * time the database is actually opened.
         */
        fun get(context: Context): NovelDatabase {
            // Fast path: once the instance exists, callers return without taking the lock.
            instance?.let { return it }
            // double-checked locking：只建一次库
            return synchronized(this) {
                // The check is repeated under the lock because another thread may have built the
                // database after the first check. The migration chain reaches version 12 from every
                // version up to 9. With no fallback set, opening a database at a version without a
                // path throws rather than wiping the data.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    NovelDatabase::class.java,
                    "lezi-novel.db",
                ).addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                    MIGRATION_9_12,
                ).build().also { instance = it }
            }
        }
    }
}
