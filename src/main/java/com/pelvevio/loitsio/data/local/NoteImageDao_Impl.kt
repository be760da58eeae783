package com.pelvevio.loitsio.data.local

import androidx.room.RoomDatabase
import com.pelvevio.loitsio.data.local.entities.NoteImageEntity
import kotlin.reflect.KClass

public class NoteImageDao_Impl(
  __db: RoomDatabase,
) : NoteImageDao {
  private val __statements: ImageRowStatements<NoteImageEntity> = ImageRowStatements(__db, "note_images", "noteId", { statement, entity ->
    bindImageRow(statement, entity.id, entity.noteId, entity.encryptedFileName, entity.mimeType, entity.width, entity.height, entity.createdAt)
  }, NoteImageEntity::id, ::NoteImageEntity)

  public override suspend fun forNote(noteId: String): List<NoteImageEntity> = __statements.forParent(noteId)

  public override suspend fun insert(image: NoteImageEntity): Unit = __statements.insert(image)

  public override suspend fun update(image: NoteImageEntity): Unit = __statements.update(image)

  public override suspend fun delete(image: NoteImageEntity): Unit = __statements.delete(image)

  public override suspend fun deleteForNote(noteId: String): Unit = __statements.deleteForParent(noteId)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
