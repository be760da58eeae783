/*
 * Room table row for one image attached to a note, pointing to its stored file by the encrypted
 * file name.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * Deleting the parent note also deletes these rows.
 */
@Entity(
    tableName = "note_images",
    foreignKeys = [ForeignKey(entity = NoteEntity::class, parentColumns = ["id"], childColumns = ["noteId"], onDelete = ForeignKey.CASCADE)],
)
data class NoteImageEntity(
    @PrimaryKey val id: String,
    @ColumnInfo(index = true) val noteId: String,
    val encryptedFileName: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val createdAt: Long
)
