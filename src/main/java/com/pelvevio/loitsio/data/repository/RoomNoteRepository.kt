/*
 * Implements the note repository on top of NoteDao, turning entities into domain notes on reads
 * and notes into entities on writes, with each call suspending on the DAO.
 */
package com.pelvevio.loitsio.data.repository

import com.pelvevio.loitsio.data.local.NoteDao
import com.pelvevio.loitsio.data.local.entities.toDomain
import com.pelvevio.loitsio.data.local.entities.toEntity
import com.pelvevio.loitsio.domain.model.Note
import com.pelvevio.loitsio.domain.repository.NoteRepository

class RoomNoteRepository(private val noteDao: NoteDao) : NoteRepository {

    override suspend fun getAllNotes(): List<Note> = noteDao.getAllNotes().map { it.toDomain() }

    override suspend fun getNoteForTask(taskId: String): Note? =
        noteDao.getNoteLinkedToTask(taskId)?.toDomain()

    override suspend fun saveNote(note: Note) {
        noteDao.upsertNote(note.toEntity())
    }

    override suspend fun deleteNote(noteId: String) {
        noteDao.deleteNote(noteId)
    }

    override suspend fun deleteAllNotes() {
        noteDao.deleteAllNotes()
    }
}
