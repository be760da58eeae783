/*
 * Defines the Room queries for clipboard_entries. Single rows are written, edited and removed by
 * id. The whole table can be observed as a list or capped in size, and both order rows by
 * createdAt with the newest first.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelvevio.loitsio.data.local.entities.ClipboardEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ClipboardEntryDao {
    /**
     * REPLACE makes an insert that conflicts with an existing row overwrite that row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: ClipboardEntryEntity)

    @Query("SELECT * FROM clipboard_entries ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ClipboardEntryEntity>>

    @Query("UPDATE clipboard_entries SET text = :text WHERE id = :id")
    suspend fun updateText(id: String, text: String)

    /**
     * Storing new image bytes also sets mimeType to 'image/png', whatever it held before, and
     * leaves text and kind unchanged.
     */
    @Query("UPDATE clipboard_entries SET imageBytes = :imageBytes, mimeType = 'image/png' WHERE id = :id")
    suspend fun updateImage(id: String, imageBytes: ByteArray)

    @Query("DELETE FROM clipboard_entries WHERE id = :id")
    suspend fun delete(id: String)

    /**
     * Keeps the limit newest rows by createdAt and deletes the rest. For example, 12 rows with
     * limit 10 loses the 2 oldest, and limit 0 empties the table.
     */
    @Query("DELETE FROM clipboard_entries WHERE id NOT IN (SELECT id FROM clipboard_entries ORDER BY createdAt DESC LIMIT :limit)")
    suspend fun trimToLimit(limit: Int)
}
