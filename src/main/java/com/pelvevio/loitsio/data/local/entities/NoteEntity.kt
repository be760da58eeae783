/*
 * Describes a stored note row whose optional link to a task is enforced by a foreign key.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * linkedTaskId must be null or an existing task id. Deleting that task sets the link to null and
 * keeps the note, and the index serves lookups by linkedTaskId.
 */
@Entity(
    tableName = "notes",
    foreignKeys = [ForeignKey(
        entity = TaskEntity::class,
        parentColumns = ["id"],
        childColumns = ["linkedTaskId"],
        onDelete = ForeignKey.SET_NULL
    )],
    indices = [Index("linkedTaskId")]
)
data class NoteEntity(
    @PrimaryKey val id: String,
    val title: String,
    /** Block contents joined by the U+001E record separator. */
    val content: String,
    val createdAt: Long,
    val linkedTaskId: String?
)
