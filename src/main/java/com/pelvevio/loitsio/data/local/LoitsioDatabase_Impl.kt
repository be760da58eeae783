package com.pelvevio.loitsio.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * What Room's compiler would generate for LoitsioDatabase: Room.databaseBuilder loads this class
 * by name. The tables match the entities in @Database, the migrations' SQL and the queries of the
 * *_Impl DAOs; onValidateSchema checks a migrated file against them.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class LoitsioDatabase_Impl : LoitsioDatabase() {
  private val _taskDao: Lazy<TaskDao> = lazy { TaskDao_Impl(this) }

  private val _inventoryDao: Lazy<InventoryDao> = lazy { InventoryDao_Impl(this) }

  private val _completedEventDao: Lazy<CompletedEventDao> = lazy { CompletedEventDao_Impl(this) }

  private val _noteDao: Lazy<NoteDao> = lazy { NoteDao_Impl(this) }

  private val _taskImageDao: Lazy<TaskImageDao> = lazy { TaskImageDao_Impl(this) }

  private val _taskTimerDao: Lazy<TaskTimerDao> = lazy { TaskTimerDao_Impl(this) }

  private val _noteImageDao: Lazy<NoteImageDao> = lazy { NoteImageDao_Impl(this) }

  private val _clipboardEntryDao: Lazy<ClipboardEntryDao> = lazy { ClipboardEntryDao_Impl(this) }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(16, IDENTITY_HASH, IDENTITY_HASH) {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tasks` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `dueDate` INTEGER, `priority` INTEGER NOT NULL, `category` TEXT NOT NULL, `expiresAt` INTEGER, `respawn` INTEGER NOT NULL, `respawnMode` TEXT NOT NULL, `respawnIntervalDays` INTEGER NOT NULL, `availableAt` INTEGER, `completed` INTEGER NOT NULL, `completedAt` INTEGER, `earnedXp` INTEGER NOT NULL, `earnedGems` INTEGER NOT NULL, `reminderOffsetMillis` INTEGER, `isAlarmEnabled` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `owned_items` (`itemId` TEXT NOT NULL, `isEquipped` INTEGER NOT NULL, `purchasedAt` INTEGER NOT NULL, PRIMARY KEY(`itemId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `completed_events` (`eventId` TEXT NOT NULL, `completedAt` INTEGER NOT NULL, PRIMARY KEY(`eventId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `linkedTaskId` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`linkedTaskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_linkedTaskId` ON `notes` (`linkedTaskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `timeMillis` INTEGER NOT NULL, `label` TEXT, `isAlarm` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_reminders_taskId` ON `reminders` (`taskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_images` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `encryptedFileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_images_taskId` ON `task_images` (`taskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `task_timers` (`id` TEXT NOT NULL, `taskId` TEXT NOT NULL, `name` TEXT NOT NULL, `elapsedMillis` INTEGER NOT NULL, `startedAt` INTEGER, `isRunning` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_task_timers_taskId` ON `task_timers` (`taskId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `note_images` (`id` TEXT NOT NULL, `noteId` TEXT NOT NULL, `encryptedFileName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `width` INTEGER, `height` INTEGER, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`noteId`) REFERENCES `notes`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_note_images_noteId` ON `note_images` (`noteId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `clipboard_entries` (`id` TEXT NOT NULL, `kind` TEXT NOT NULL, `text` TEXT, `imageBytes` BLOB, `mimeType` TEXT, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `subtasks` (`taskId` TEXT NOT NULL, `position` INTEGER NOT NULL, `title` TEXT NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`taskId`, `position`), FOREIGN KEY(`taskId`) REFERENCES `tasks`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        for (_table in TABLES) {
          connection.execSQL("DROP TABLE IF EXISTS `$_table`")
        }
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // The entities declare foreign keys, so SQLite enforces them and runs their cascades.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        for (_expected in expectedTables()) {
          val _existing: TableInfo = read(connection, _expected.name)
          if (!_expected.equals(_existing)) {
            return RoomOpenDelegate.ValidationResult(false, "${_expected.name}.\n Expected:\n$_expected\n Found:\n$_existing")
          }
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
  }

  public override fun clearAllTables() {
    super.performClear(true, *TABLES)
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> = mapOf(
    TaskDao::class to TaskDao_Impl.getRequiredConverters(),
    InventoryDao::class to InventoryDao_Impl.getRequiredConverters(),
    CompletedEventDao::class to CompletedEventDao_Impl.getRequiredConverters(),
    NoteDao::class to NoteDao_Impl.getRequiredConverters(),
    TaskImageDao::class to TaskImageDao_Impl.getRequiredConverters(),
    TaskTimerDao::class to TaskTimerDao_Impl.getRequiredConverters(),
    NoteImageDao::class to NoteImageDao_Impl.getRequiredConverters(),
    ClipboardEntryDao::class to ClipboardEntryDao_Impl.getRequiredConverters(),
  )

  public override fun taskDao(): TaskDao = _taskDao.value

  public override fun inventoryDao(): InventoryDao = _inventoryDao.value

  public override fun completedEventDao(): CompletedEventDao = _completedEventDao.value

  public override fun noteDao(): NoteDao = _noteDao.value

  public override fun taskImageDao(): TaskImageDao = _taskImageDao.value

  public override fun taskTimerDao(): TaskTimerDao = _taskTimerDao.value

  public override fun noteImageDao(): NoteImageDao = _noteImageDao.value

  public override fun clipboardEntryDao(): ClipboardEntryDao = _clipboardEntryDao.value

  private companion object {
    /** Written to room_master_table; a file holding another hash at version 16 is refused. */
    const val IDENTITY_HASH: String = "loitsio-schema-16"

    // Children after parents, so dropping in this order never breaks a foreign key.
    val TABLES: Array<String> = arrayOf("note_images", "task_images", "task_timers", "reminders", "subtasks", "notes", "clipboard_entries", "completed_events", "owned_items", "tasks")

    fun column(name: String, type: String, notNull: Boolean, primaryKeyPosition: Int = 0): Pair<String, TableInfo.Column> =
      name to TableInfo.Column(name, type, notNull, primaryKeyPosition, null, TableInfo.CREATED_FROM_ENTITY)

    /** The foreign key of [column] onto the id of [parent], with its index when the entity declares one. */
    fun child(table: String, column: String, parent: String, onDelete: String, indexed: Boolean = true): Pair<Set<TableInfo.ForeignKey>, Set<TableInfo.Index>> = Pair(
      setOf(TableInfo.ForeignKey(parent, onDelete, "NO ACTION", listOf(column), listOf("id"))),
      if (indexed) setOf(TableInfo.Index("index_${table}_$column", false, listOf(column), listOf("ASC"))) else emptySet(),
    )

    fun table(name: String, keys: Pair<Set<TableInfo.ForeignKey>, Set<TableInfo.Index>>?, vararg columns: Pair<String, TableInfo.Column>): TableInfo =
      TableInfo(name, mapOf(*columns), keys?.first ?: emptySet(), keys?.second ?: emptySet())

    fun imageTable(name: String, parentColumn: String, parent: String): TableInfo = table(name, child(name, parentColumn, parent, "CASCADE"),
      column("id", "TEXT", true, 1), column(parentColumn, "TEXT", true), column("encryptedFileName", "TEXT", true),
      column("mimeType", "TEXT", true), column("width", "INTEGER", false), column("height", "INTEGER", false),
      column("createdAt", "INTEGER", true))

    fun expectedTables(): List<TableInfo> = listOf(
      table("tasks", null,
        column("id", "TEXT", true, 1), column("title", "TEXT", true), column("description", "TEXT", true),
        column("createdAt", "INTEGER", true), column("dueDate", "INTEGER", false), column("priority", "INTEGER", true),
        column("category", "TEXT", true), column("expiresAt", "INTEGER", false), column("respawn", "INTEGER", true),
        column("respawnMode", "TEXT", true), column("respawnIntervalDays", "INTEGER", true),
        column("availableAt", "INTEGER", false), column("completed", "INTEGER", true),
        column("completedAt", "INTEGER", false), column("earnedXp", "INTEGER", true), column("earnedGems", "INTEGER", true),
        column("reminderOffsetMillis", "INTEGER", false), column("isAlarmEnabled", "INTEGER", true)),
      table("owned_items", null,
        column("itemId", "TEXT", true, 1), column("isEquipped", "INTEGER", true), column("purchasedAt", "INTEGER", true)),
      table("completed_events", null, column("eventId", "TEXT", true, 1), column("completedAt", "INTEGER", true)),
      table("notes", child("notes", "linkedTaskId", "tasks", "SET NULL"),
        column("id", "TEXT", true, 1), column("title", "TEXT", true), column("content", "TEXT", true),
        column("createdAt", "INTEGER", true), column("linkedTaskId", "TEXT", false)),
      table("reminders", child("reminders", "taskId", "tasks", "CASCADE"),
        column("id", "TEXT", true, 1), column("taskId", "TEXT", true), column("timeMillis", "INTEGER", true),
        column("label", "TEXT", false), column("isAlarm", "INTEGER", true)),
      imageTable("task_images", "taskId", "tasks"),
      table("task_timers", child("task_timers", "taskId", "tasks", "CASCADE"),
        column("id", "TEXT", true, 1), column("taskId", "TEXT", true), column("name", "TEXT", true),
        column("elapsedMillis", "INTEGER", true), column("startedAt", "INTEGER", false), column("isRunning", "INTEGER", true)),
      imageTable("note_images", "noteId", "notes"),
      table("clipboard_entries", null,
        column("id", "TEXT", true, 1), column("kind", "TEXT", true), column("text", "TEXT", false),
        column("imageBytes", "BLOB", false), column("mimeType", "TEXT", false), column("createdAt", "INTEGER", true)),
      // The composite key (taskId, position) already leads with taskId, so no separate index.
      table("subtasks", child("subtasks", "taskId", "tasks", "CASCADE", indexed = false),
        column("taskId", "TEXT", true, 1), column("position", "INTEGER", true, 2), column("title", "TEXT", true),
        column("completed", "INTEGER", true)),
    )
  }
}
