/*
 * Implements CompletedEventDao on a RoomDatabase with statements bound by hand. Writes run in
 * performSuspending on a writable, transactional connection. observeCompletedEvents returns a
 * createFlow that re-queries completed_events after any change to that table. Each statement is
 * prepared per call and closed in finally, and inserts reuse one adapter built in init.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelvevio.loitsio.data.local.entities.CompletedEventEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class CompletedEventDao_Impl(
  __db: RoomDatabase,
) : CompletedEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfCompletedEventEntity: EntityInsertAdapter<CompletedEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCompletedEventEntity = object : EntityInsertAdapter<CompletedEventEntity>() {
      // bind fills placeholders in this column order: eventId at 1, completedAt at 2.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `completed_events` (`eventId`,`completedAt`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompletedEventEntity) {
        statement.bindText(1, entity.eventId)
        statement.bindLong(2, entity.completedAt)
      }
    }
  }

  public override suspend fun insert(event: CompletedEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCompletedEventEntity.insert(_connection, event)
  }

  public override fun observeCompletedEvents(): Flow<List<CompletedEventEntity>> {
    val _sql: String = "SELECT * FROM completed_events"
    // The Flow emits the full table again after each insert, delete or deleteAll made through
    // Room, since all of them write completed_events.
    return createFlow(__db, false, arrayOf("completed_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are found by name, so a table missing either one throws instead of being
        // misread.
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfCompletedAt: Int = getColumnIndexOrThrow(_stmt, "completedAt")
        val _result: MutableList<CompletedEventEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CompletedEventEntity
          val _tmpEventId: String
          _tmpEventId = _stmt.getText(_columnIndexOfEventId)
          val _tmpCompletedAt: Long
          _tmpCompletedAt = _stmt.getLong(_columnIndexOfCompletedAt)
          // Each row becomes one entity; an empty table emits an empty list.
          _item = CompletedEventEntity(_tmpEventId,_tmpCompletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun delete(eventId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM completed_events WHERE eventId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, eventId)
      // An eventId with no matching row deletes nothing and does not throw.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM completed_events"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // One step removes every row, and observers then receive an empty list.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because neither column needs a type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
