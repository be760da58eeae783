/*
 * Room data access for images attached to notes: per-entity insert, update and delete, a per-note
 * list in creation order, and a bulk delete by note.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

import com.pelvevio.loitsio.data.local.entities.NoteImageEntity

@Dao
interface NoteImageDao {
    /**
     * A plain Insert aborts on a duplicate id instead of replacing the row.
     */
    @Insert
    suspend fun insert(image: NoteImageEntity)

    @androidx.room.Update
    suspend fun update(image: NoteImageEntity)

    @Delete
    suspend fun delete(image: NoteImageEntity)

    @Query("SELECT * FROM note_images WHERE noteId = :noteId ORDER BY createdAt ASC")
    suspend fun forNote(noteId: String): List<NoteImageEntity>

    @Query("DELETE FROM note_images WHERE noteId = :noteId")
    suspend fun deleteForNote(noteId: String)
}
