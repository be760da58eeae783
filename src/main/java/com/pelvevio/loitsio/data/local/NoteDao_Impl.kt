package com.pelvevio.loitsio.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.pelvevio.loitsio.data.local.entities.NoteEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of NoteDao. Each statement mirrors its annotated query.
 */
@Suppress("UNCHECKED_CAST", "REDUNDANT_PROJECTION")
public class NoteDao_Impl(
  __db: RoomDatabase,
) : NoteDao {
  private val __db: RoomDatabase

  private val __upsertAdapterOfNoteEntity: EntityUpsertAdapter<NoteEntity>
  init {
    this.__db = __db
    // A clash on the id fails the INSERT and runs the UPDATE instead. OR REPLACE would delete the
    // old row first, and with it, through the foreign key, the note's images.
    this.__upsertAdapterOfNoteEntity = EntityUpsertAdapter(object : EntityInsertAdapter<NoteEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `notes` (`id`,`title`,`content`,`createdAt`,`linkedTaskId`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NoteEntity) {
        bindNoteEntity(statement, entity)
      }
    }, object : EntityDeleteOrUpdateAdapter<NoteEntity>() {
      protected override fun createQuery(): String = "UPDATE `notes` SET `id` = ?,`title` = ?,`content` = ?,`createdAt` = ?,`linkedTaskId` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: NoteEntity) {
        bindNoteEntity(statement, entity)
        statement.bindText(6, entity.id)
      }
    })
  }

  public override suspend fun upsertNote(note: NoteEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfNoteEntity.upsert(_connection, note)
  }

  public override fun observeAllNotes(): Flow<List<NoteEntity>> {
    val _sql: String = "SELECT * FROM notes ORDER BY createdAt DESC"
    return createFlow(__db, false, arrayOf("notes")) { _connection ->
      readNotes(_connection.prepare(_sql))
    }
  }

  public override suspend fun getAllNotes(): List<NoteEntity> {
    val _sql: String = "SELECT * FROM notes"
    return performSuspending(__db, true, false) { _connection ->
      readNotes(_connection.prepare(_sql))
    }
  }

  public override suspend fun getNoteLinkedToTask(taskId: String): NoteEntity? {
    val _sql: String = "SELECT * FROM notes WHERE linkedTaskId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      _stmt.bindText(1, taskId)
      readNotes(_stmt).firstOrNull()
    }
  }

  public override suspend fun deleteNote(noteId: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notes WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindText(1, noteId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteAllNotes(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM notes"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  private fun bindNoteEntity(statement: SQLiteStatement, entity: NoteEntity) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.title)
    statement.bindText(3, entity.content)
    statement.bindLong(4, entity.createdAt)
    val _tmpLinkedTaskId: String? = entity.linkedTaskId
    if (_tmpLinkedTaskId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpLinkedTaskId)
    }
  }

  /**
   * Reads every row of a prepared SELECT * FROM notes and closes the statement.
   */
  private fun readNotes(_stmt: SQLiteStatement): List<NoteEntity> {
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfLinkedTaskId: Int = getColumnIndexOrThrow(_stmt, "linkedTaskId")
      val _result: MutableList<NoteEntity> = mutableListOf()
      while (_stmt.step()) {
        val _tmpLinkedTaskId: String?
        if (_stmt.isNull(_columnIndexOfLinkedTaskId)) {
          _tmpLinkedTaskId = null
        } else {
          _tmpLinkedTaskId = _stmt.getText(_columnIndexOfLinkedTaskId)
        }
        _result.add(NoteEntity(_stmt.getText(_columnIndexOfId),_stmt.getText(_columnIndexOfTitle),_stmt.getText(_columnIndexOfContent),_stmt.getLong(_columnIndexOfCreatedAt),_tmpLinkedTaskId))
      }
      return _result
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
