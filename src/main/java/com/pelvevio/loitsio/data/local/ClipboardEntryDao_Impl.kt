/*
 * Implements ClipboardEntryDao on a RoomDatabase by preparing SQLite statements directly. Each
 * suspend write runs inside performSuspending, binds its arguments by 1-based index, steps once
 * and closes the statement in finally. observeAll instead returns a Flow from createFlow that
 * watches clipboard_entries, so any write to that table through Room re-runs the query and emits a
 * fresh list. Inserts share one EntityInsertAdapter built at construction, which maps entity
 * fields to six columns in a fixed order.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class ClipboardEntryDao_Impl(
  __db: RoomDatabase,
) : ClipboardEntryDao {
  /**
   * Database that every statement runs against; it is set once in init from the constructor
   * argument of the same name.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfClipboardEntryEntity: EntityInsertAdapter<ClipboardEntryEntity>
  init {
    this.__db = __db
    // The bind indexes must match the column list in createQuery: id, kind, text, imageBytes,
    // mimeType, createdAt at positions 1 to 6.
    this.__insertAdapterOfClipboardEntryEntity = object : EntityInsertAdapter<ClipboardEntryEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `clipboard_entries` (`id`,`kind`,`text`,`imageBytes`,`mimeType`,`createdAt`) VALUES (?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ClipboardEntryEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.kind)
        // Absent text, imageBytes or mimeType bind SQL NULL, so each of these three columns can be
        // empty independently of the others.
        val _tmpText: String? = entity.text
        if (_tmpText == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpText)
        }
        val _tmpImageBytes: ByteArray? = entity.imageBytes
        if (_tmpImageBytes == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpImageBytes)
        }
        val _tmpMimeType: String? = entity.mimeType
        if (_tmpMimeType == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpMimeType)
        }
        statement.bindLong(6, entity.createdAt)
      }
    }
  }

  /**
   * The flags passed to performSuspending ask for a writable connection inside a transaction.
   */
  public override suspend fun insert(entry: ClipboardEntryEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfClipboardEntryEntity.insert(_connection, entry)
  }

  public override fun observeAll(): Flow<List<ClipboardEntryEntity>> {
    val _sql: String = "SELECT * FROM clipboard_entries ORDER BY createdAt DESC"
    // createFlow re-runs the block whenever clipboard_entries changes; the false flag means the
    // read runs outside a transaction.
    return createFlow(__db, false, arrayOf("clipboard_entries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, so a missing column throws instead
        // of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageBytes: Int = getColumnIndexOrThrow(_stmt, "imageBytes")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<ClipboardEntryEntity> = mutableListOf()
        // Each step() yields one row in createdAt-descending order, so element 0 is the newest
        // entry; an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: ClipboardEntryEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpImageBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfImageBytes)) {
            _tmpImageBytes = null
          } else {
            _tmpImageBytes = _stmt.getBlob(_columnIndexOfImageBytes)
          }
          val _tmpMimeType: String?
          if (_stmt.isNull(_columnIndexOfMimeType)) {
            _tmpMimeType = null
          } else {
            _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // Constructor arguments are positional and must follow the entity's parameter order.
          _item = ClipboardEntryEntity(_tmpId,_tmpKind,_tmpText,_tmpImageBytes,_tmpMimeType,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup or read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun updateText(id: String, text: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE clipboard_entries SET text = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // text binds to placeholder 1 and id to placeholder 2, matching their order in the SQL.
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, text)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      // One step executes the UPDATE; an unknown id changes no row and raises no error.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun updateImage(id: String, imageBytes: ByteArray): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE clipboard_entries SET imageBytes = ?, mimeType = 'image/png' WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindBlob(_argIndex, imageBytes)
      _argIndex = 2
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun delete(id: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clipboard_entries WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindText(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun trimToLimit(limit: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM clipboard_entries WHERE id NOT IN (SELECT id FROM clipboard_entries ORDER BY createdAt DESC LIMIT ?)"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      // The limit is widened to Long for bindLong. With 0, the subquery returns no ids and every
      // row is deleted.
      val _tmpLimit: Long = limit.toLong()
      _stmt.bindLong(_argIndex, _tmpLimit)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list because none of these queries need type converters.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
