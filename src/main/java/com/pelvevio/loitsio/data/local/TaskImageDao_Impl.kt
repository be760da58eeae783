package com.pelvevio.loitsio.data.local

import androidx.room.RoomDatabase
import com.pelvevio.loitsio.data.local.entities.TaskImageEntity
import kotlin.reflect.KClass

public class TaskImageDao_Impl(
  __db: RoomDatabase,
) : TaskImageDao {
  private val __statements: ImageRowStatements<TaskImageEntity> = ImageRowStatements(__db, "task_images", "taskId", { statement, entity ->
    bindImageRow(statement, entity.id, entity.taskId, entity.encryptedFileName, entity.mimeType, entity.width, entity.height, entity.createdAt)
  }, TaskImageEntity::id, ::TaskImageEntity)

  public override suspend fun forTask(taskId: String): List<TaskImageEntity> = __statements.forParent(taskId)

  public override suspend fun insert(image: TaskImageEntity): Unit = __statements.insert(image)

  public override suspend fun update(image: TaskImageEntity): Unit = __statements.update(image)

  public override suspend fun delete(image: TaskImageEntity): Unit = __statements.delete(image)

  public override suspend fun deleteForTask(taskId: String): Unit = __statements.deleteForParent(taskId)

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
