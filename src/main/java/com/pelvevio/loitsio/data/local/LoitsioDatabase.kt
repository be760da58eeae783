/*
 * Defines the Room database over ten entity tables, a chain of migrations that lifts any stored
 * schema from version 1 to 16, and a process-wide singleton accessor. The first getInstance call
 * fetches the passphrase, lets the encryption helper convert the on-disk file if needed, then
 * builds Room with SQLCipher's open helper factory so connections are opened with that passphrase.
 * Later calls return the cached instance without taking the lock. Callers reach every DAO only
 * through an instance returned here; Room supplies the implementations of the abstract accessors.
 */
package com.pelvevio.loitsio.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import com.pelvevio.loitsio.data.local.entities.CompletedEventEntity
import com.pelvevio.loitsio.data.local.entities.NoteEntity
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import com.pelvevio.loitsio.data.local.entities.OwnedItemEntity
import com.pelvevio.loitsio.data.local.entities.ReminderEntity
import com.pelvevio.loitsio.data.local.entities.SubtaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import com.pelvevio.loitsio.data.local.migration.EncryptionMigrationHelper
import com.pelvevio.loitsio.util.security.DatabaseKeyManager

import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * The version must equal the end of the last registered migration (16); with exportSchema Room
 * writes each version's schema as JSON at build time.
 */
@Database(
    entities = [
        TaskEntity::class,
        OwnedItemEntity::class,
        CompletedEventEntity::class,
        NoteEntity::class,
        ReminderEntity::class,
        TaskImageEntity::class,
        TaskTimerEntity::class,
        NoteImageEntity::class,
        ClipboardEntryEntity::class,
        SubtaskEntity::class,
    ],
    version = 16,
    exportSchema = true,
)
abstract class LoitsioDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDao
    abstract fun inventoryDao(): InventoryDao
    abstract fun completedEventDao(): CompletedEventDao
    abstract fun noteDao(): NoteDao
    abstract fun taskImageDao(): TaskImageDao
    abstract fun taskTimerDao(): TaskTimerDao
    abstract fun noteImageDao(): NoteImageDao
    abstract fun clipboardEntryDao(): ClipboardEntryDao

    companion object {
        /**
         * Volatile makes an instance written inside the lock visible to threads that read it on
         * the unlocked fast path.
         */
        @Volatile
        private var INSTANCE: LoitsioDatabase? = null

        /**
         * SQLite only accepts a NOT NULL column in ALTER TABLE when it has a default, so existing
         * tasks receive an empty description.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN description TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Existing tasks start with 0 XP and 0 gems earned.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN earnedXp INTEGER NOT NULL DEFAULT 0")
                connection.execSQL("ALTER TABLE tasks ADD COLUMN earnedGems INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * itemId is the primary key, which is what lets the inventory DAO's INSERT OR REPLACE
         * overwrite the row for an item already owned.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS owned_items (itemId TEXT NOT NULL, isEquipped INTEGER NOT NULL, purchasedAt INTEGER NOT NULL, PRIMARY KEY(itemId))")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS completed_events (eventId TEXT NOT NULL, completedAt INTEGER NOT NULL, PRIMARY KEY(eventId))")
            }
        }

        /**
         * Dropping first removes every existing notes row, so notes stored at version 5 do not
         * carry over into the rebuilt table.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(connection: SQLiteConnection) {
                // Recreate the notes table with the linkedTaskId foreign key.
                connection.execSQL("DROP TABLE IF EXISTS `notes`")
                // ON DELETE SET NULL means deleting a task keeps its note but clears linkedTaskId.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `linkedTaskId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`linkedTaskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL)")
            }
        }

        /**
         * A nullable column with no default leaves expiresAt NULL on every existing task.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN expiresAt INTEGER")
            }
        }

        /**
         * isAlarmEnabled holds a boolean as 0 or 1; existing tasks start with it off, and
         * reminderOffsetMillis stays NULL.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN reminderOffsetMillis INTEGER")
                connection.execSQL("ALTER TABLE tasks ADD COLUMN isAlarmEnabled INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(connection: SQLiteConnection) {
                // ON DELETE CASCADE removes a task's reminders together with the task.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `timeMillis` INTEGER NOT NULL, `label` TEXT, `isAlarm` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // The index on the foreign-key column keeps the cascade and per-task lookups from
                // scanning the whole table.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reminders_taskId` ON `reminders` (`taskId`)")
            }
        }

        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN respawn INTEGER NOT NULL DEFAULT 0")
            }
        }

        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(connection: SQLiteConnection) {
                // The row holds only a file name and metadata, not the image content; deleting the
                // task cascades to these rows.
                connection.execSQL("CREATE TABLE IF NOT EXISTS task_images (id TEXT NOT NULL, taskId TEXT NOT NULL, encryptedFileName TEXT NOT NULL, mimeType TEXT NOT NULL, width INTEGER, height INTEGER, createdAt INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(taskId) REFERENCES tasks(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS index_task_images_taskId ON task_images(taskId)")
            }
        }

        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(connection: SQLiteConnection) {
                // Timer state is elapsedMillis plus an optional startedAt while isRunning is 1;
                // timers cascade with their task.
                connection.execSQL("CREATE TABLE IF NOT EXISTS task_timers (id TEXT NOT NULL, taskId TEXT NOT NULL, name TEXT NOT NULL, elapsedMillis INTEGER NOT NULL, startedAt INTEGER, isRunning INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(taskId) REFERENCES tasks(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS index_task_timers_taskId ON task_timers(taskId)")
            }
        }

        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(connection: SQLiteConnection) {
                // Same shape as task_images, but keyed to notes, so deleting a note removes its
                // image rows.
                connection.execSQL("CREATE TABLE IF NOT EXISTS note_images (id TEXT NOT NULL, noteId TEXT NOT NULL, encryptedFileName TEXT NOT NULL, mimeType TEXT NOT NULL, width INTEGER, height INTEGER, createdAt INTEGER NOT NULL, PRIMARY KEY(id), FOREIGN KEY(noteId) REFERENCES notes(id) ON UPDATE NO ACTION ON DELETE CASCADE)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS index_note_images_noteId ON note_images(noteId)")
            }
        }

        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(connection: SQLiteConnection) {
                // No foreign key; text and imageBytes are both nullable so one row shape serves
                // either kind, with image data stored inline as a BLOB.
                connection.execSQL("CREATE TABLE IF NOT EXISTS clipboard_entries (id TEXT NOT NULL, kind TEXT NOT NULL, text TEXT, imageBytes BLOB, mimeType TEXT, createdAt INTEGER NOT NULL, PRIMARY KEY(id))")
            }
        }

        /**
         * Existing tasks become IMMEDIATE respawn with a one-day interval, and availableAt stays
         * NULL.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(connection: SQLiteConnection) {
                connection.execSQL("ALTER TABLE tasks ADD COLUMN respawnMode TEXT NOT NULL DEFAULT 'IMMEDIATE'")
                connection.execSQL("ALTER TABLE tasks ADD COLUMN respawnIntervalDays INTEGER NOT NULL DEFAULT 1")
                connection.execSQL("ALTER TABLE tasks ADD COLUMN availableAt INTEGER")
            }
        }

        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(connection: SQLiteConnection) {
                // TaskDao has always read and written subtasks, but no earlier step created the
                // table; nor did 5->6 create the linkedTaskId index that NoteEntity declares.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `subtasks` (`taskId` TEXT NOT NULL, `position` INTEGER NOT NULL, `title` TEXT NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`taskId`, `position`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
                // Room checks the migrated schema against the entities, so this index must match
                // the one NoteEntity declares.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_linkedTaskId` ON `notes` (`linkedTaskId`)")
            }
        }

        /**
         * Returns the shared database; the key lookup and the file migration run before the
         * builder so the file is ready before Room first opens it with the passphrase.
         */
        fun getInstance(context: Context): LoitsioDatabase {
            // Fast path: once INSTANCE is set, no lock is taken.
            return INSTANCE ?: synchronized(this) {
                val passphrase = DatabaseKeyManager.getDatabaseKey(context)
                EncryptionMigrationHelper.migrateToEncryptedIfNecessary(
                    context,
                    "loitsio.db",
                    passphrase
                )
                val factory = SupportOpenHelperFactory(passphrase)
                // Checked again under the lock so a thread that waited on it reuses the instance
                // the first thread built; applicationContext keeps the singleton from holding an
                // Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    LoitsioDatabase::class.java,
                    "loitsio.db",
                )
                    .openHelperFactory(factory)
                    .addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                    )
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
