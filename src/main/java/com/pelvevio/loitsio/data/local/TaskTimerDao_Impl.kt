/*
 * Implements TaskTimerDao on a RoomDatabase by running SQL against the task_timers table through
 * suspending connection calls. Two adapters are built once in init. They bind a TaskTimerEntity's
 * six fields to positional parameters, one for insert and one for an update keyed on id. Writes
 * run through performSuspending as non-read-only transactions, while forTask runs read-only
 * outside a transaction and maps each row back to an entity. Booleans are stored as the integers 0
 * or 1, and a null startedAt is stored as SQL NULL.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.pelvevio.loitsio.data.local.entities.TaskTimerEntity
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class TaskTimerDao_Impl(
  __db: RoomDatabase,
) : TaskTimerDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTaskTimerEntity: EntityInsertAdapter<TaskTimerEntity>

  private val __updateAdapterOfTaskTimerEntity: EntityDeleteOrUpdateAdapter<TaskTimerEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTaskTimerEntity = object : EntityInsertAdapter<TaskTimerEntity>() {
      // OR ABORT makes a row that breaks a constraint of task_timers fail this statement, so
      // insert throws instead of replacing or skipping the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `task_timers` (`id`,`taskId`,`name`,`elapsedMillis`,`startedAt`,`isRunning`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TaskTimerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.elapsedMillis)
        val _tmpStartedAt: Long? = entity.startedAt
        if (_tmpStartedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartedAt)
        }
        // isRunning is stored as an integer: true binds 1 and false binds 0, and forTask reads any
        // nonzero value back as true.
        val _tmp: Int = if (entity.isRunning) 1 else 0
        statement.bindLong(6, _tmp.toLong())
      }
    }
    this.__updateAdapterOfTaskTimerEntity = object : EntityDeleteOrUpdateAdapter<TaskTimerEntity>() {
      // The id is set to its own value, so only the other five columns of the row whose id matches
      // are rewritten. If no row matches, nothing changes and no error is raised.
      protected override fun createQuery(): String = "UPDATE OR ABORT `task_timers` SET `id` = ?,`taskId` = ?,`name` = ?,`elapsedMillis` = ?,`startedAt` = ?,`isRunning` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TaskTimerEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.taskId)
        statement.bindText(3, entity.name)
        statement.bindLong(4, entity.elapsedMillis)
        val _tmpStartedAt: Long? = entity.startedAt
        if (_tmpStartedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartedAt)
        }
        val _tmp: Int = if (entity.isRunning) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        // The seventh parameter fills the WHERE clause, so the row is matched by the entity's own
        // id.
        statement.bindText(7, entity.id)
      }
    }
  }

  /**
   * The flags mark the block as a write (not read-only) that runs inside a transaction, the same
   * as update and delete.
   */
  public override suspend fun insert(timer: TaskTimerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTaskTimerEntity.insert(_connection, timer)
  }

  public override suspend fun update(timer: TaskTimerEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTaskTimerEntity.handle(_connection, timer)
  }

  public override suspend fun forTask(taskId: String): List<TaskTimerEntity> {
    // Rows come back in rowid order rather than by name or start time. A taskId with no rows
    // yields an empty list.
    val _sql: String = "SELECT * FROM task_timers WHERE taskId = ? ORDER BY rowid ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskId)
        // Column positions are looked up by name once, before the loop. A missing column throws
        // here instead of letting a row read the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTaskId: Int = getColumnIndexOrThrow(_stmt, "taskId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfElapsedMillis: Int = getColumnIndexOrThrow(_stmt, "elapsedMillis")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfIsRunning: Int = getColumnIndexOrThrow(_stmt, "isRunning")
        val _result: MutableList<TaskTimerEntity> = mutableListOf<TaskTimerEntity>()
        while (_stmt.step()) {
          val _item: TaskTimerEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpTaskId: String
          _tmpTaskId = _stmt.getText(_columnIndexOfTaskId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpElapsedMillis: Long
          _tmpElapsedMillis = _stmt.getLong(_columnIndexOfElapsedMillis)
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpIsRunning: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRunning).toInt()
          _tmpIsRunning = _tmp != 0
          _item = TaskTimerEntity(_tmpId,_tmpTaskId,_tmpName,_tmpElapsedMillis,_tmpStartedAt,_tmpIsRunning)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing the statement in finally releases it even when binding or reading a row throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(timerId: String): Unit {
    val _sql: String = "DELETE FROM task_timers WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, timerId)
        // A single step runs the delete. An id with no matching row deletes nothing and raises no
        // error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, since every column maps directly to text, an integer or NULL.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
