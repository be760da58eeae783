/*
 * Reads and writes tasks, together with their subtasks and reminders, through a Room database.
 * Task rows are written by an upsert adapter that pairs an INSERT with an UPDATE keyed on id.
 * Subtask and reminder rows are written with INSERT OR REPLACE. Every read prepares a tasks query
 * and walks its rows once to collect task ids. It then runs one IN query per child table to fill a
 * list per id, rewinds, and walks the rows again to build TaskWithSubtasks values. Three compound
 * writes run the interface's default bodies inside a transaction, so their steps commit or roll
 * back together.
 */
package com.pelvevio.loitsio.data.local

import androidx.collection.ArrayMap
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchArrayMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.pelvevio.loitsio.data.local.entities.ReminderEntity
import com.pelvevio.loitsio.data.local.entities.SubtaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskEntity
import com.pelvevio.loitsio.data.local.entities.TaskWithSubtasks
import com.pelvevio.loitsio.domain.model.Task

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements each TaskDao method against the one RoomDatabase passed to the constructor. The write
 * adapters are built once in init and reused by every call. The four read methods share one
 * pattern: collect the ids, load the children, then build the results.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
class TaskDao_Impl(
  __db: RoomDatabase,
) : TaskDao {
  /**
   * Database handle used by every method, both to open connections for single statements and to
   * start the transactions that the compound writes need.
   */
  private val __db: RoomDatabase

  /**
   * Task upsert whose INSERT and UPDATE halves both bind through bindTaskEntity, so the 18 columns
   * stay in one order in both statements.
   */
  private val __upsertAdapterOfTaskEntity: EntityUpsertAdapter<TaskEntity>

  /**
   * Subtask writer using INSERT OR REPLACE. A row that breaks a unique or primary-key constraint
   * of subtasks replaces the stored row instead of making the call fail.
   */
  private val __insertAdapterOfSubtaskEntity: EntityInsertAdapter<SubtaskEntity>

  /**
   * Reminder writer with the same INSERT OR REPLACE conflict handling as the subtask writer. The
   * nullable label is the only column it can bind as NULL.
   */
  private val __insertAdapterOfReminderEntity: EntityInsertAdapter<ReminderEntity>
  /**
   * Assigns the database and builds the three write adapters. Each adapter supplies its SQL
   * through createQuery and its parameter binding through bind.
   */
  init {
    this.__db = __db
    this.__upsertAdapterOfTaskEntity = EntityUpsertAdapter(object : EntityInsertAdapter<TaskEntity>() {
      // A clash on the id fails here, and EntityUpsertAdapter then runs the UPDATE below instead.
      // OR REPLACE would delete the old row first, and with it, through the foreign keys, the
      // task's images and timers and its notes' links.
      protected override fun createQuery(): String = "INSERT INTO `tasks` (`id`,`title`,`description`,`createdAt`,`dueDate`,`priority`,`category`,`expiresAt`,`respawn`,`respawnMode`,`respawnIntervalDays`,`availableAt`,`completed`,`completedAt`,`earnedXp`,`earnedGems`,`reminderOffsetMillis`,`isAlarmEnabled`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Shares its binder with the UPDATE half below. A column added to the tasks table has to
      // appear in both SQL strings and in bindTaskEntity, at the same position in each.
      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        bindTaskEntity(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<TaskEntity>() {
      // Writes all 18 columns again, id included, and picks the row by a 19th parameter. Binding
      // the same id to both slots leaves the key unchanged: id "t1" goes to position 1 and to
      // position 19.
      protected override fun createQuery(): String = "UPDATE `tasks` SET `id` = ?,`title` = ?,`description` = ?,`createdAt` = ?,`dueDate` = ?,`priority` = ?,`category` = ?,`expiresAt` = ?,`respawn` = ?,`respawnMode` = ?,`respawnIntervalDays` = ?,`availableAt` = ?,`completed` = ?,`completedAt` = ?,`earnedXp` = ?,`earnedGems` = ?,`reminderOffsetMillis` = ?,`isAlarmEnabled` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskEntity) {
        bindTaskEntity(statement, entity)
        // Position 19 is the WHERE id = ? placeholder, one past the 18 filled by bindTaskEntity.
        // It would move if a column were added to the SET list.
        statement.bindText(19, entity.id)
      }
    })
    this.__insertAdapterOfSubtaskEntity = object : EntityInsertAdapter<SubtaskEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `subtasks` (`taskId`,`position`,`title`,`completed`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SubtaskEntity) {
        // Parameter positions follow the column list in the SQL: taskId 1, position 2, title 3,
        // completed 4.
        statement.bindText(1, entity.taskId)
        statement.bindLong(2, entity.position.toLong())
        statement.bindText(3, entity.title)
        // SQLite has no boolean type, so completed is stored as 1 or 0. The readers turn any
        // non-zero value back into true.
        val _tmp: Int = if (entity.completed) 1 else 0
        statement.bindLong(4, _tmp.toLong())
      }
    }
    this.__insertAdapterOfReminderEntity = object : EntityInsertAdapter<ReminderEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `reminders` (`id`,`taskId`,`timeMillis`,`label`,`isAlarm`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReminderEntity) {
        // Positions follow the SQL column list: id, taskId, timeMillis, label, isAlarm.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindLong(3, entity.timeMillis)
        // A null label is bound as SQL NULL, and fetchRelationshipReminders checks isNull on that
        // column to turn it back into null rather than an empty string.
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpLabel)
        }
        val _tmp: Int = if (entity.isAlarm) 1 else 0
        statement.bindLong(5, _tmp.toLong())
      }
    }
  }


  /**
   * Single-row write on a writable connection (read-only flag false, transaction flag true).
   * Calling it twice with the same id leaves one row that holds the second call's values.
   */
  public override suspend fun upsertTask(task: TaskEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTaskEntity.upsert(_connection, task)
  }

  /**
   * Inserts the subtasks in list order inside one transaction, so an exception part way leaves
   * none of this list's rows written. An empty list writes nothing.
   */
  public override suspend fun upsertSubtasks(subtasks: List<SubtaskEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSubtaskEntity.insert(_connection, subtasks)
  }

  /**
   * Reminder counterpart of upsertSubtasks: the whole list is written in one transaction, and a
   * clashing row is replaced rather than rejected.
   */
  public override suspend fun upsertReminders(reminders: List<ReminderEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReminderEntity.insert(_connection, reminders)
  }

  /**
   * Runs the interface's default body of replaceAllTasks inside one transaction. The DAO calls it
   * makes commit together, and an exception thrown part way rolls all of them back.
   */
  public override suspend fun replaceAllTasks(tasks: List<Task>): Unit = performInTransactionSuspending(__db) {
    super@TaskDao_Impl.replaceAllTasks(tasks)
  }

  /**
   * Wraps the interface's default body in a transaction. Whatever it writes with the completion
   * values and the nullable respawnedTask becomes visible only if it returns normally, and is
   * rolled back as a whole if it throws.
   */
  public override suspend fun markCompletedAndRespawn(
    taskId: String,
    completedAt: Long,
    earnedXp: Int,
    earnedGems: Int,
    respawnedTask: Task?,
  ): Unit = performInTransactionSuspending(__db) {
    super@TaskDao_Impl.markCompletedAndRespawn(
      taskId,
      completedAt,
      earnedXp,
      earnedGems,
      respawnedTask
    )
  }

  /**
   * Transaction wrapper around the default upsertTaskWithSubtasks body. Flows that watch the three
   * tables are told of the change once the transaction ends, not between its separate writes.
   */
  public override suspend fun upsertTaskWithSubtasks(task: Task):
      Unit = performInTransactionSuspending(__db) {
    super@TaskDao_Impl.upsertTaskWithSubtasks(task)
  }

  /**
   * Emits the tasks that are not completed and have no pending availability time, oldest created
   * first, each with its subtasks and reminders.
   */
  public override fun observeActiveTasks(): Flow<List<TaskWithSubtasks>> {
    // completed = 0 alone is not enough: a task that carries an availableAt time stays out of this
    // list until activateDueRespawns sets that column to NULL.
    val _sql: String = "SELECT * FROM tasks WHERE completed = 0 AND availableAt IS NULL ORDER BY createdAt ASC"
    // The query reruns and emits a new list whenever subtasks, reminders or tasks change, because
    // each result embeds rows from all three tables. The true flag runs each pass in a
    // transaction, so the child queries see the same data as the task query.
    return createFlow(__db, true, arrayOf("subtasks", "reminders", "tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *. If a column is missing,
        // this throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfRespawn: Int = getColumnIndexOrThrow(_stmt, "respawn")
        val _columnIndexOfRespawnMode: Int = getColumnIndexOrThrow(_stmt, "respawnMode")
        val _columnIndexOfRespawnIntervalDays: Int = getColumnIndexOrThrow(_stmt, "respawnIntervalDays")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEarnedXp: Int = getColumnIndexOrThrow(_stmt, "earnedXp")
        val _columnIndexOfEarnedGems: Int = getColumnIndexOrThrow(_stmt, "earnedGems")
        val _columnIndexOfReminderOffsetMillis: Int = getColumnIndexOrThrow(_stmt, "reminderOffsetMillis")
        val _columnIndexOfIsAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "isAlarmEnabled")
        // One list per task id, filled later by the relation fetchers. The map's keys become the
        // IN list of the child queries.
        val _collectionSubtasks: ArrayMap<String, MutableList<SubtaskEntity>> = ArrayMap()
        val _collectionReminders: ArrayMap<String, MutableList<ReminderEntity>> = ArrayMap()
        // The first pass only gathers ids. Every id gets an empty list even if it has no children,
        // which lets getValue in the second pass find every key. An id seen twice keeps the list
        // it already has.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionSubtasks.containsKey(_tmpKey)) {
            _collectionSubtasks.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionReminders.containsKey(_tmpKey_1)) {
            _collectionReminders.put(_tmpKey_1, mutableListOf())
          }
        }
        // Rewinds the statement so the second loop reads the same rows again from the first.
        _stmt.reset()
        // Each child table is loaded with one IN query, or several when there are more than 999
        // ids, rather than one query per task. Their rows are appended to the lists created above.
        fetchRelationshipSubtasks(_connection, _collectionSubtasks)
        fetchRelationshipReminders(_connection, _collectionReminders)
        val _result: MutableList<TaskWithSubtasks> = mutableListOf()
        // The second pass builds the entities. getValue cannot throw here, because the first pass
        // put every id of these rows into both maps.
        while (_stmt.step()) {
          val _item: TaskWithSubtasks
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Nullable columns are checked with isNull first, since getLong on a NULL value yields 0
          // and a missing due date would otherwise read as time 0.
          val _tmpDueDate: Long?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          }
          val _tmpPriority: Int
          // priority is read as a Long and narrowed to the Int that TaskEntity holds.
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpRespawn: Boolean
          val _tmp: Int
          // respawn comes back as an integer, and any non-zero value counts as true: 1 gives true,
          // 0 gives false.
          _tmp = _stmt.getLong(_columnIndexOfRespawn).toInt()
          _tmpRespawn = _tmp != 0
          val _tmpRespawnMode: String
          // respawnMode is a non-null text column, passed through unchanged with no conversion
          // here.
          _tmpRespawnMode = _stmt.getText(_columnIndexOfRespawnMode)
          val _tmpRespawnIntervalDays: Int
          _tmpRespawnIntervalDays = _stmt.getLong(_columnIndexOfRespawnIntervalDays).toInt()
          val _tmpAvailableAt: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAt)) {
            _tmpAvailableAt = null
          } else {
            _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          }
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEarnedXp: Int
          _tmpEarnedXp = _stmt.getLong(_columnIndexOfEarnedXp).toInt()
          val _tmpEarnedGems: Int
          _tmpEarnedGems = _stmt.getLong(_columnIndexOfEarnedGems).toInt()
          val _tmpReminderOffsetMillis: Long?
          if (_stmt.isNull(_columnIndexOfReminderOffsetMillis)) {
            _tmpReminderOffsetMillis = null
          } else {
            _tmpReminderOffsetMillis = _stmt.getLong(_columnIndexOfReminderOffsetMillis)
          }
          val _tmpIsAlarmEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAlarmEnabled).toInt()
          _tmpIsAlarmEnabled = _tmp_2 != 0
          val _tmpTask: TaskEntity
          // Arguments are positional, so their order must follow the TaskEntity constructor.
          // Swapping two Long or two String fields would still compile and put values in the wrong
          // fields.
          _tmpTask = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpCreatedAt,_tmpDueDate,_tmpPriority,_tmpCategory,_tmpExpiresAt,_tmpRespawn,_tmpRespawnMode,_tmpRespawnIntervalDays,_tmpAvailableAt,_tmpCompleted,_tmpCompletedAt,_tmpEarnedXp,_tmpEarnedGems,_tmpReminderOffsetMillis,_tmpIsAlarmEnabled)
          val _tmpSubtasksCollection: MutableList<SubtaskEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          // The same id was read in the first pass, so this lookup always finds the list built for
          // this row.
          _tmpSubtasksCollection = _collectionSubtasks.getValue(_tmpKey_2)
          val _tmpRemindersCollection: MutableList<ReminderEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpRemindersCollection = _collectionReminders.getValue(_tmpKey_3)
          // The lists stored in the item are the same objects the relation fetchers filled, so a
          // task without children gets an empty list, never null.
          _item = TaskWithSubtasks(_tmpTask,_tmpSubtasksCollection,_tmpRemindersCollection)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so the statement is released even when a column lookup or a read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits completed tasks, most recently completed first.
   */
  public override fun observeCompletedTasks(): Flow<List<TaskWithSubtasks>> {
    // SQLite sorts NULL below every number, so a completed task with no completedAt comes last in
    // this descending order.
    val _sql: String = "SELECT * FROM tasks WHERE completed = 1 ORDER BY completedAt DESC"
    // Watches the same three tables as observeActiveTasks. After markCompleted sets completed to
    // 1, the task drops out of that flow's next list and appears in this one.
    return createFlow(__db, true, arrayOf("subtasks", "reminders", "tasks")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfRespawn: Int = getColumnIndexOrThrow(_stmt, "respawn")
        val _columnIndexOfRespawnMode: Int = getColumnIndexOrThrow(_stmt, "respawnMode")
        val _columnIndexOfRespawnIntervalDays: Int = getColumnIndexOrThrow(_stmt, "respawnIntervalDays")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEarnedXp: Int = getColumnIndexOrThrow(_stmt, "earnedXp")
        val _columnIndexOfEarnedGems: Int = getColumnIndexOrThrow(_stmt, "earnedGems")
        val _columnIndexOfReminderOffsetMillis: Int = getColumnIndexOrThrow(_stmt, "reminderOffsetMillis")
        val _columnIndexOfIsAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "isAlarmEnabled")
        val _collectionSubtasks: ArrayMap<String, MutableList<SubtaskEntity>> = ArrayMap()
        val _collectionReminders: ArrayMap<String, MutableList<ReminderEntity>> = ArrayMap()
        // Same two-pass read as the active list: collect ids, load children, rewind, then build.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionSubtasks.containsKey(_tmpKey)) {
            _collectionSubtasks.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionReminders.containsKey(_tmpKey_1)) {
            _collectionReminders.put(_tmpKey_1, mutableListOf())
          }
        }
        // Rewinds for the second pass. The query has no parameters, so nothing needs binding
        // again.
        _stmt.reset()
        fetchRelationshipSubtasks(_connection, _collectionSubtasks)
        fetchRelationshipReminders(_connection, _collectionReminders)
        val _result: MutableList<TaskWithSubtasks> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskWithSubtasks
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueDate: Long?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpRespawn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRespawn).toInt()
          _tmpRespawn = _tmp != 0
          val _tmpRespawnMode: String
          _tmpRespawnMode = _stmt.getText(_columnIndexOfRespawnMode)
          val _tmpRespawnIntervalDays: Int
          _tmpRespawnIntervalDays = _stmt.getLong(_columnIndexOfRespawnIntervalDays).toInt()
          val _tmpAvailableAt: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAt)) {
            _tmpAvailableAt = null
          } else {
            _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          }
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEarnedXp: Int
          _tmpEarnedXp = _stmt.getLong(_columnIndexOfEarnedXp).toInt()
          val _tmpEarnedGems: Int
          _tmpEarnedGems = _stmt.getLong(_columnIndexOfEarnedGems).toInt()
          val _tmpReminderOffsetMillis: Long?
          if (_stmt.isNull(_columnIndexOfReminderOffsetMillis)) {
            _tmpReminderOffsetMillis = null
          } else {
            _tmpReminderOffsetMillis = _stmt.getLong(_columnIndexOfReminderOffsetMillis)
          }
          val _tmpIsAlarmEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAlarmEnabled).toInt()
          _tmpIsAlarmEnabled = _tmp_2 != 0
          val _tmpTask: TaskEntity
          // Same positional constructor call as in the other three readers. A new tasks column
          // must be read in all four readers, added to bindTaskEntity and to both SQL strings, and
          // it shifts the UPDATE's WHERE position past the last column.
          _tmpTask = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpCreatedAt,_tmpDueDate,_tmpPriority,_tmpCategory,_tmpExpiresAt,_tmpRespawn,_tmpRespawnMode,_tmpRespawnIntervalDays,_tmpAvailableAt,_tmpCompleted,_tmpCompletedAt,_tmpEarnedXp,_tmpEarnedGems,_tmpReminderOffsetMillis,_tmpIsAlarmEnabled)
          val _tmpSubtasksCollection: MutableList<SubtaskEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          _tmpSubtasksCollection = _collectionSubtasks.getValue(_tmpKey_2)
          val _tmpRemindersCollection: MutableList<ReminderEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpRemindersCollection = _collectionReminders.getValue(_tmpKey_3)
          _item = TaskWithSubtasks(_tmpTask,_tmpSubtasksCollection,_tmpRemindersCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the task with the given id, with its subtasks and reminders, or null when no row
   * matches. LIMIT 1 means both passes see at most one row.
   */
  public override suspend fun getTask(taskId: String): TaskWithSubtasks? {
    val _sql: String = "SELECT * FROM tasks WHERE id = ? LIMIT 1"
    // Uses a read-only connection in a transaction, so the task row and its child rows come from
    // the same state of the database.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Bound once before the first pass. reset() below rewinds the statement but keeps this
        // binding, so the second step reads the same row.
        _stmt.bindText(_argIndex, taskId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfRespawn: Int = getColumnIndexOrThrow(_stmt, "respawn")
        val _columnIndexOfRespawnMode: Int = getColumnIndexOrThrow(_stmt, "respawnMode")
        val _columnIndexOfRespawnIntervalDays: Int = getColumnIndexOrThrow(_stmt, "respawnIntervalDays")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEarnedXp: Int = getColumnIndexOrThrow(_stmt, "earnedXp")
        val _columnIndexOfEarnedGems: Int = getColumnIndexOrThrow(_stmt, "earnedGems")
        val _columnIndexOfReminderOffsetMillis: Int = getColumnIndexOrThrow(_stmt, "reminderOffsetMillis")
        val _columnIndexOfIsAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "isAlarmEnabled")
        val _collectionSubtasks: ArrayMap<String, MutableList<SubtaskEntity>> = ArrayMap()
        val _collectionReminders: ArrayMap<String, MutableList<ReminderEntity>> = ArrayMap()
        // With LIMIT 1 this loop runs at most once. When no task matches, both maps stay empty and
        // the fetchers return before preparing a query.
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionSubtasks.containsKey(_tmpKey)) {
            _collectionSubtasks.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionReminders.containsKey(_tmpKey_1)) {
            _collectionReminders.put(_tmpKey_1, mutableListOf())
          }
        }
        // Rewinds to the single row, if there was one, keeping the bound id.
        _stmt.reset()
        fetchRelationshipSubtasks(_connection, _collectionSubtasks)
        fetchRelationshipReminders(_connection, _collectionReminders)
        val _result: TaskWithSubtasks?
        if (_stmt.step()) {
          val _tmpTask: TaskEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueDate: Long?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpRespawn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRespawn).toInt()
          _tmpRespawn = _tmp != 0
          val _tmpRespawnMode: String
          _tmpRespawnMode = _stmt.getText(_columnIndexOfRespawnMode)
          val _tmpRespawnIntervalDays: Int
          _tmpRespawnIntervalDays = _stmt.getLong(_columnIndexOfRespawnIntervalDays).toInt()
          val _tmpAvailableAt: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAt)) {
            _tmpAvailableAt = null
          } else {
            _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          }
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEarnedXp: Int
          _tmpEarnedXp = _stmt.getLong(_columnIndexOfEarnedXp).toInt()
          val _tmpEarnedGems: Int
          _tmpEarnedGems = _stmt.getLong(_columnIndexOfEarnedGems).toInt()
          val _tmpReminderOffsetMillis: Long?
          if (_stmt.isNull(_columnIndexOfReminderOffsetMillis)) {
            _tmpReminderOffsetMillis = null
          } else {
            _tmpReminderOffsetMillis = _stmt.getLong(_columnIndexOfReminderOffsetMillis)
          }
          val _tmpIsAlarmEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAlarmEnabled).toInt()
          _tmpIsAlarmEnabled = _tmp_2 != 0
          _tmpTask = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpCreatedAt,_tmpDueDate,_tmpPriority,_tmpCategory,_tmpExpiresAt,_tmpRespawn,_tmpRespawnMode,_tmpRespawnIntervalDays,_tmpAvailableAt,_tmpCompleted,_tmpCompletedAt,_tmpEarnedXp,_tmpEarnedGems,_tmpReminderOffsetMillis,_tmpIsAlarmEnabled)
          val _tmpSubtasksCollection: MutableList<SubtaskEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          // The map holds exactly this one id, so the lookup returns the list the fetcher just
          // filled.
          _tmpSubtasksCollection = _collectionSubtasks.getValue(_tmpKey_2)
          val _tmpRemindersCollection: MutableList<ReminderEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpRemindersCollection = _collectionReminders.getValue(_tmpKey_3)
          _result = TaskWithSubtasks(_tmpTask,_tmpSubtasksCollection,_tmpRemindersCollection)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads every task regardless of completed or availableAt, oldest created first, each with its
   * children. An empty table gives an empty list.
   */
  public override suspend fun getAllTasksWithSubtasks(): List<TaskWithSubtasks> {
    val _sql: String = "SELECT * FROM tasks ORDER BY createdAt ASC"
    // Runs once rather than as a Flow, so later changes to the tables are not reflected in the
    // returned list.
    return performSuspending(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfExpiresAt: Int = getColumnIndexOrThrow(_stmt, "expiresAt")
        val _columnIndexOfRespawn: Int = getColumnIndexOrThrow(_stmt, "respawn")
        val _columnIndexOfRespawnMode: Int = getColumnIndexOrThrow(_stmt, "respawnMode")
        val _columnIndexOfRespawnIntervalDays: Int = getColumnIndexOrThrow(_stmt, "respawnIntervalDays")
        val _columnIndexOfAvailableAt: Int = getColumnIndexOrThrow(_stmt, "availableAt")
        val _columnIndexOfCompleted: Int = getColumnIndexOrThrow(_stmt, "completed")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _columnIndexOfEarnedXp: Int = getColumnIndexOrThrow(_stmt, "earnedXp")
        val _columnIndexOfEarnedGems: Int = getColumnIndexOrThrow(_stmt, "earnedGems")
        val _columnIndexOfReminderOffsetMillis: Int = getColumnIndexOrThrow(_stmt, "reminderOffsetMillis")
        val _columnIndexOfIsAlarmEnabled: Int = getColumnIndexOrThrow(_stmt, "isAlarmEnabled")
        val _collectionSubtasks: ArrayMap<String, MutableList<SubtaskEntity>> = ArrayMap()
        val _collectionReminders: ArrayMap<String, MutableList<ReminderEntity>> = ArrayMap()
        while (_stmt.step()) {
          val _tmpKey: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionSubtasks.containsKey(_tmpKey)) {
            _collectionSubtasks.put(_tmpKey, mutableListOf())
          }
          val _tmpKey_1: String = _stmt.getText(_columnIndexOfId)
          if (!_collectionReminders.containsKey(_tmpKey_1)) {
            _collectionReminders.put(_tmpKey_1, mutableListOf())
          }
        }
        // Rewinds after gathering the ids of every task. With more than 999 tasks, the fetchers
        // below split the keys before querying.
        _stmt.reset()
        fetchRelationshipSubtasks(_connection, _collectionSubtasks)
        fetchRelationshipReminders(_connection, _collectionReminders)
        val _result: MutableList<TaskWithSubtasks> = mutableListOf()
        while (_stmt.step()) {
          val _item: TaskWithSubtasks
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDueDate: Long?
          if (_stmt.isNull(_columnIndexOfDueDate)) {
            _tmpDueDate = null
          } else {
            _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
          }
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpExpiresAt: Long?
          if (_stmt.isNull(_columnIndexOfExpiresAt)) {
            _tmpExpiresAt = null
          } else {
            _tmpExpiresAt = _stmt.getLong(_columnIndexOfExpiresAt)
          }
          val _tmpRespawn: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfRespawn).toInt()
          _tmpRespawn = _tmp != 0
          val _tmpRespawnMode: String
          _tmpRespawnMode = _stmt.getText(_columnIndexOfRespawnMode)
          val _tmpRespawnIntervalDays: Int
          _tmpRespawnIntervalDays = _stmt.getLong(_columnIndexOfRespawnIntervalDays).toInt()
          val _tmpAvailableAt: Long?
          if (_stmt.isNull(_columnIndexOfAvailableAt)) {
            _tmpAvailableAt = null
          } else {
            _tmpAvailableAt = _stmt.getLong(_columnIndexOfAvailableAt)
          }
          val _tmpCompleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp_1 != 0
          val _tmpCompletedAt: Long?
          if (_stmt.isNull(_columnIndexOfCompletedAt)) {
            _tmpCompletedAt = null
          } else {
            _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          }
          val _tmpEarnedXp: Int
          _tmpEarnedXp = _stmt.getLong(_columnIndexOfEarnedXp).toInt()
          val _tmpEarnedGems: Int
          _tmpEarnedGems = _stmt.getLong(_columnIndexOfEarnedGems).toInt()
          val _tmpReminderOffsetMillis: Long?
          if (_stmt.isNull(_columnIndexOfReminderOffsetMillis)) {
            _tmpReminderOffsetMillis = null
          } else {
            _tmpReminderOffsetMillis = _stmt.getLong(_columnIndexOfReminderOffsetMillis)
          }
          val _tmpIsAlarmEnabled: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAlarmEnabled).toInt()
          _tmpIsAlarmEnabled = _tmp_2 != 0
          val _tmpTask: TaskEntity
          // Same positional TaskEntity construction as in the other readers. Its argument order
          // has to follow the constructor exactly.
          _tmpTask = TaskEntity(_tmpId,_tmpTitle,_tmpDescription,_tmpCreatedAt,_tmpDueDate,_tmpPriority,_tmpCategory,_tmpExpiresAt,_tmpRespawn,_tmpRespawnMode,_tmpRespawnIntervalDays,_tmpAvailableAt,_tmpCompleted,_tmpCompletedAt,_tmpEarnedXp,_tmpEarnedGems,_tmpReminderOffsetMillis,_tmpIsAlarmEnabled)
          val _tmpSubtasksCollection: MutableList<SubtaskEntity>
          val _tmpKey_2: String
          _tmpKey_2 = _stmt.getText(_columnIndexOfId)
          _tmpSubtasksCollection = _collectionSubtasks.getValue(_tmpKey_2)
          val _tmpRemindersCollection: MutableList<ReminderEntity>
          val _tmpKey_3: String
          _tmpKey_3 = _stmt.getText(_columnIndexOfId)
          _tmpRemindersCollection = _collectionReminders.getValue(_tmpKey_3)
          _item = TaskWithSubtasks(_tmpTask,_tmpSubtasksCollection,_tmpRemindersCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Makes waiting tasks visible again: each incomplete task whose availableAt is at or before now
   * has it set to NULL, the condition observeActiveTasks filters on. Example: with now = 1000,
   * rows holding 900 and 1000 are cleared, 1001 is kept, and the method returns 2.
   */
  public override suspend fun activateDueRespawns(now: Long): Int {
    // Completed tasks keep their availableAt, because of completed = 0, so completing a waiting
    // task does not bring it back here.
    val _sql: String = "UPDATE tasks SET availableAt = NULL WHERE completed = 0 AND availableAt IS NOT NULL AND availableAt <= ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, now)
        _stmt.step()
        // Reports the number of rows changed by the UPDATE just run, which becomes the return
        // value. 0 means nothing was due.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row of tasks in one statement and returns nothing, not even the count. No
   * statement here touches subtasks or reminders directly.
   */
  public override suspend fun deleteAllTasks() {
    val _sql: String = "DELETE FROM tasks"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all subtasks of one task. An id with no subtasks changes nothing and raises no error.
   */
  public override suspend fun deleteSubtasks(taskId: String) {
    val _sql: String = "DELETE FROM subtasks WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reminder counterpart of deleteSubtasks, with the same outcome for an id that has no reminders.
   */
  public override suspend fun deleteReminders(taskId: String) {
    val _sql: String = "DELETE FROM reminders WHERE taskId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one task done and records its rewards. Every other column, availableAt and respawn
   * included, keeps its value. An unknown id updates no row, and the call still returns normally.
   */
  public override suspend fun markCompleted(
    taskId: String,
    completedAt: Long,
    earnedXp: Int,
    earnedGems: Int,
  ) {
    val _sql: String = "UPDATE tasks SET completed = 1, completedAt = ?, earnedXp = ?, earnedGems = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Each value goes to the placeholder at the same position in the SQL: completedAt 1,
        // earnedXp 2, earnedGems 3, id 4.
        _stmt.bindLong(_argIndex, completedAt)
        _argIndex = 2
        _stmt.bindLong(_argIndex, earnedXp.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, earnedGems.toLong())
        _argIndex = 4
        _stmt.bindText(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the one task with this id. It runs no statement against subtasks or reminders;
   * deleteSubtasks and deleteReminders do that.
   */
  public override suspend fun deleteTask(taskId: String) {
    val _sql: String = "DELETE FROM tasks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, taskId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Binds the 18 columns of a tasks row at positions 1 to 18, in the order of the INSERT and
   * UPDATE column lists above.
   */
  private fun bindTaskEntity(statement: SQLiteStatement, entity: TaskEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.description)
    statement.bindLong(4, entity.createdAt)
    // Each nullable column is bound as NULL when its field is null, so the stored row keeps the
    // difference between no value and 0.
    val _tmpDueDate: Long? = entity.dueDate
    if (_tmpDueDate == null) {
      statement.bindNull(5)
    } else {
      statement.bindLong(5, _tmpDueDate)
    }
    statement.bindLong(6, entity.priority.toLong())
    statement.bindText(7, entity.category)
    val _tmpExpiresAt: Long? = entity.expiresAt
    if (_tmpExpiresAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, _tmpExpiresAt)
    }
    // Booleans go in as 1 or 0, matching the != 0 test the read methods apply.
    val _tmp: Int = if (entity.respawn) 1 else 0
    statement.bindLong(9, _tmp.toLong())
    // Bound as plain text, read back unchanged by the readers' getText.
    statement.bindText(10, entity.respawnMode)
    statement.bindLong(11, entity.respawnIntervalDays.toLong())
    val _tmpAvailableAt: Long? = entity.availableAt
    if (_tmpAvailableAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmpAvailableAt)
    }
    val _tmp_1: Int = if (entity.completed) 1 else 0
    statement.bindLong(13, _tmp_1.toLong())
    val _tmpCompletedAt: Long? = entity.completedAt
    if (_tmpCompletedAt == null) {
      statement.bindNull(14)
    } else {
      statement.bindLong(14, _tmpCompletedAt)
    }
    statement.bindLong(15, entity.earnedXp.toLong())
    statement.bindLong(16, entity.earnedGems.toLong())
    val _tmpReminderOffsetMillis: Long? = entity.reminderOffsetMillis
    if (_tmpReminderOffsetMillis == null) {
      statement.bindNull(17)
    } else {
      statement.bindLong(17, _tmpReminderOffsetMillis)
    }
    val _tmp_2: Int = if (entity.isAlarmEnabled) 1 else 0
    statement.bindLong(18, _tmp_2.toLong())
  }

  /**
   * Fills the given lists with the subtasks of their task ids. The map's keys select the rows and
   * its values receive them, so nothing is returned.
   */
  private fun fetchRelationshipSubtasks(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<SubtaskEntity>>) {
    // No ids means no query is prepared at all.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within SQLite's bind-argument limit
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        fetchRelationshipSubtasks(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Builds SELECT ... WHERE taskId IN (?,?,?) with one placeholder per key. For example, three
    // ids give three placeholders, bound in key order at positions 1 to 3.
    _stringBuilder.append("SELECT `taskId`,`position`,`title`,`completed` FROM `subtasks` WHERE `taskId` IN (")
    val _inputSize: Int = _map.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binding happens before the try, in the same key order that appendPlaceholders counted.
    for (_item: String in _map.keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      // taskId is the match key. If the result lacked that column, the lists would stay as they
      // are and finally would still close the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "taskId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Fixed indexes work here because the SELECT names its four columns explicitly, in this
      // order.
      val _columnIndexOfTaskId: Int = 0
      val _columnIndexOfPosition: Int = 1
      val _columnIndexOfTitle: Int = 2
      val _columnIndexOfCompleted: Int = 3
      // There is no ORDER BY, so each task's subtasks arrive in the order SQLite returns them, not
      // sorted by position.
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        // A key missing from the map is skipped, and rows for the same task are appended to one
        // shared list.
        val _tmpRelation: MutableList<SubtaskEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: SubtaskEntity
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpCompleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfCompleted).toInt()
          _tmpCompleted = _tmp != 0
          _item_1 = SubtaskEntity(_tmpTaskId,_tmpPosition,_tmpTitle,_tmpCompleted)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reminder version of fetchRelationshipSubtasks, with the same empty check, batching, IN query
   * and append-by-taskId, but reading five columns instead of four.
   */
  private fun fetchRelationshipReminders(_connection: SQLiteConnection, _map: ArrayMap<String, MutableList<ReminderEntity>>) {
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within SQLite's bind-argument limit
    if (_map.size > 999) {
      recursiveFetchArrayMap(_map, true) { _tmpMap ->
        fetchRelationshipReminders(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`taskId`,`timeMillis`,`label`,`isAlarm` FROM `reminders` WHERE `taskId` IN (")
    val _inputSize: Int = _map.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound at positions 1 to n in iteration order, matching the n placeholders.
    for (_item: String in _map.keys) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "taskId")
      if (_itemKeyIndex == -1) {
        return
      }
      // Column 1 holds taskId, which is also the match key found by name above, so both indexes
      // point at the same value.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfTaskId: Int = 1
      val _columnIndexOfTimeMillis: Int = 2
      val _columnIndexOfLabel: Int = 3
      val _columnIndexOfIsAlarm: Int = 4
      while (_stmt.step()) {
        val _tmpKey: String
        _tmpKey = _stmt.getText(_itemKeyIndex)
        val _tmpRelation: MutableList<ReminderEntity>? = _map[_tmpKey]
        if (_tmpRelation != null) {
          val _item_1: ReminderEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpTimeMillis: Long
          _tmpTimeMillis = _stmt.getLong(_columnIndexOfTimeMillis)
          // label may be NULL, and it becomes a null String rather than an empty one.
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpIsAlarm: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsAlarm).toInt()
          _tmpIsAlarm = _tmp != 0
          _item_1 = ReminderEntity(_tmpId,_tmpTaskId,_tmpTimeMillis,_tmpLabel,_tmpIsAlarm)
          // A task's reminders end up in query order as well, since no ORDER BY is given.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the type converters this DAO needs. It is empty because every field maps straight to a
   * text, integer or NULL column.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
