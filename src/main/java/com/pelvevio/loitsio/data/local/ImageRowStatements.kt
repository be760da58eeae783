package com.pelvevio.loitsio.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

/**
 * The statements of TaskImageDao_Impl and NoteImageDao_Impl: task_images and note_images hold the
 * same seven columns, the parent's id second, so only the table, the parent column and the entity
 * class differ. [bindRow] fills positions 1 to 7 in the column order of the INSERT and UPDATE below.
 */
internal class ImageRowStatements<T : Any>(
  private val __db: RoomDatabase,
  private val table: String,
  private val parentColumn: String,
  private val bindRow: (SQLiteStatement, T) -> Unit,
  private val idOf: (T) -> String,
  private val create: (String, String, String, String, Int?, Int?, Long) -> T,
) {
  // A duplicate id aborts the insert and throws instead of replacing the row.
  private val __insertAdapter: EntityInsertAdapter<T> = object : EntityInsertAdapter<T>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `$table` (`id`,`$parentColumn`,`encryptedFileName`,`mimeType`,`width`,`height`,`createdAt`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: T) = bindRow(statement, entity)
  }

  private val __updateAdapter: EntityDeleteOrUpdateAdapter<T> = object : EntityDeleteOrUpdateAdapter<T>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `$table` SET `id` = ?,`$parentColumn` = ?,`encryptedFileName` = ?,`mimeType` = ?,`width` = ?,`height` = ?,`createdAt` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: T) {
      bindRow(statement, entity)
      statement.bindText(8, idOf(entity))
    }
  }

  private val __deleteAdapter: EntityDeleteOrUpdateAdapter<T> = object : EntityDeleteOrUpdateAdapter<T>() {
    protected override fun createQuery(): String = "DELETE FROM `$table` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: T) {
      statement.bindText(1, idOf(entity))
    }
  }

  suspend fun insert(image: T): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapter.insert(_connection, image)
  }

  suspend fun update(image: T): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapter.handle(_connection, image)
  }

  suspend fun delete(image: T): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapter.handle(_connection, image)
  }

  /** Oldest first. */
  suspend fun forParent(parentId: String): List<T> = performSuspending(__db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("SELECT * FROM $table WHERE $parentColumn = ? ORDER BY createdAt ASC")
    try {
      _stmt.bindText(1, parentId)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfParent: Int = getColumnIndexOrThrow(_stmt, parentColumn)
      val _columnIndexOfEncryptedFileName: Int = getColumnIndexOrThrow(_stmt, "encryptedFileName")
      val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
      val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
      val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _result: MutableList<T> = mutableListOf()
      while (_stmt.step()) {
        // Missing dimensions come back as null.
        val _tmpWidth: Int? = if (_stmt.isNull(_columnIndexOfWidth)) null else _stmt.getLong(_columnIndexOfWidth).toInt()
        val _tmpHeight: Int? = if (_stmt.isNull(_columnIndexOfHeight)) null else _stmt.getLong(_columnIndexOfHeight).toInt()
        _result.add(create(_stmt.getText(_columnIndexOfId), _stmt.getText(_columnIndexOfParent), _stmt.getText(_columnIndexOfEncryptedFileName), _stmt.getText(_columnIndexOfMimeType), _tmpWidth, _tmpHeight, _stmt.getLong(_columnIndexOfCreatedAt)))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  suspend fun deleteForParent(parentId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM $table WHERE $parentColumn = ?")
    try {
      _stmt.bindText(1, parentId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }
}

/** Binds one image row at positions 1 to 7. */
internal fun bindImageRow(statement: SQLiteStatement, id: String, parentId: String, encryptedFileName: String, mimeType: String, width: Int?, height: Int?, createdAt: Long) {
  statement.bindText(1, id)
  statement.bindText(2, parentId)
  statement.bindText(3, encryptedFileName)
  statement.bindText(4, mimeType)
  if (width == null) statement.bindNull(5) else statement.bindLong(5, width.toLong())
  if (height == null) statement.bindNull(6) else statement.bindLong(6, height.toLong())
  statement.bindLong(7, createdAt)
}
