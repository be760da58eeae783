package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

import com.pelvevio.loitsio.data.local.entities.NoteEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface NoteDao {
    /**
     * Newest first. getAllNotes below has no ORDER BY, so its order is unspecified.
     */
    @Query("SELECT * FROM notes ORDER BY createdAt DESC")
    fun observeAllNotes(): Flow<List<NoteEntity>>

    @Query("SELECT * FROM notes")
    suspend fun getAllNotes(): List<NoteEntity>

    /**
     * Returns null when no note links the task. With several links, the row returned is
     * unspecified.
     */
    @Query("SELECT * FROM notes WHERE linkedTaskId = :taskId LIMIT 1")
    suspend fun getNoteLinkedToTask(taskId: String): NoteEntity?

    /**
     * Updates the row in place when the id exists; a REPLACE would delete it first and cascade
     * to the note's images.
     */
    @Upsert
    suspend fun upsertNote(note: NoteEntity)

    @Query("DELETE FROM notes WHERE id = :noteId")
    suspend fun deleteNote(noteId: String)

    @Query("DELETE FROM notes")
    suspend fun deleteAllNotes()
}
