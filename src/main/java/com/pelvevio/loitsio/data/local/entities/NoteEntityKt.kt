/*
 * Converts between the stored note row, which keeps all blocks in one separator-joined string, and
 * the domain Note with its block list.
 */
package com.pelvevio.loitsio.data.local.entities

import com.pelvevio.loitsio.domain.model.NOTE_CONTENT_BLOCK_SEPARATOR
import com.pelvevio.loitsio.domain.model.Note

fun NoteEntity.toDomain(): Note {
    // Splitting "a", separator, "b" gives the blocks [a, b], so Note.content becomes "a". An empty
    // string gives one empty block.
    val blocks = content.split(NOTE_CONTENT_BLOCK_SEPARATOR).let { if (it.isEmpty()) listOf("") else it }
    return Note(
        id = id,
        title = title,
        content = blocks.first(),
        createdAt = createdAt,
        linkedTaskId = linkedTaskId,
        contentBlocks = blocks
    )
}

/**
 * Only contentBlocks is written back, not Note.content, so on reload content is taken from the
 * first block.
 */
fun Note.toEntity(): NoteEntity = NoteEntity(
    id = id,
    title = title,
    content = contentBlocks.joinToString(NOTE_CONTENT_BLOCK_SEPARATOR),
    createdAt = createdAt,
    linkedTaskId = linkedTaskId
)
