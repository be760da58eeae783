package com.pelvevio.loitsio.data.local.entities

/**
 * Width and height may be null, so readers must handle missing dimensions.
 */
data class NoteImageEntity(
    val id: String,
    val noteId: String,
    val encryptedFileName: String,
    val mimeType: String,
    val width: Int?,
    val height: Int?,
    val createdAt: Long
)
