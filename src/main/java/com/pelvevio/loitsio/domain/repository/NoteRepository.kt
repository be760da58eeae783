/*
 * Declares suspending note storage: list all notes, find the possibly null note tied to a task,
 * save one, and delete one or all.
 */
package com.pelvevio.loitsio.domain.repository

import com.pelvevio.loitsio.domain.model.Note

interface NoteRepository {
    suspend fun getAllNotes(): List<Note>

    suspend fun getNoteForTask(taskId: String): Note?

    suspend fun saveNote(note: Note)

    suspend fun deleteNote(noteId: String)

    suspend fun deleteAllNotes()
}
