/*
 * Defines a clipboard_entries row keyed by id, holding optional text or image content, with image
 * bytes stored under BLOB affinity.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "clipboard_entries")
data class ClipboardEntryEntity(
    @PrimaryKey val id: String,
    val kind: String,
    val text: String?,
    @ColumnInfo(typeAffinity = ColumnInfo.BLOB) val imageBytes: ByteArray?,
    val mimeType: String?,
    val createdAt: Long
)
