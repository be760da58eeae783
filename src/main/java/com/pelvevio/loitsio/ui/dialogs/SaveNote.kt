/*
 * Writes a note to the database by upsert, substituting an empty note stamped with the current
 * time when none is given.
 */
package com.pelvevio.loitsio.ui.dialogs

import android.content.Context

import com.pelvevio.loitsio.data.local.LoitsioDatabase
import com.pelvevio.loitsio.data.local.entities.toEntity
import com.pelvevio.loitsio.domain.model.Note

internal suspend fun saveNote(
    context: Context,
    note: Note?,
    noteId: String
) {
    val database = LoitsioDatabase.getInstance(context)
    val noteDao = database.noteDao()

    val baseNote = note ?: Note(
        id = noteId,
        title = "",
        content = "",
        createdAt = System.currentTimeMillis(),
    )

    // The copy forces the stored id to noteId, even when the passed note carries a different id.
    val noteToPersist = baseNote.copy(id = noteId)
    val entity = noteToPersist.toEntity()

    noteDao.upsertNote(entity)

}
