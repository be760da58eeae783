/*
 * Defines the Room table task_images, where each row records an image that belongs to one task
 * through taskId.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting a parent task row also deletes all its image rows, because of the CASCADE rule.
 */
@Entity(
    tableName="task_images",
    foreignKeys = [
        ForeignKey(
            entity=TaskEntity::class,
            parentColumns = ["id"],
            childColumns = ["taskId"],
            onDelete=ForeignKey.CASCADE,
        )
    ],
)
data class TaskImageEntity(
    @PrimaryKey val id:String,
    @ColumnInfo(index=true) val taskId:String,
    val encryptedFileName:String,
    val mimeType:String,
    val width:Int?,
    val height:Int?,
    val createdAt:Long,
)
