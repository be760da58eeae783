/*
 * Declares Room access to completed_events, addressed by eventId. Completions can be recorded, the
 * whole table observed, and one completion or all of them cleared.
 */
package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelvevio.loitsio.data.local.entities.CompletedEventEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CompletedEventDao {
    /**
     * With REPLACE, recording the same event again overwrites the conflicting row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(event: CompletedEventEntity)

    /**
     * The query has no ORDER BY, so observers get rows in whatever order SQLite returns.
     */
    @Query("SELECT * FROM completed_events")
    fun observeCompletedEvents(): Flow<List<CompletedEventEntity>>

    @Query("DELETE FROM completed_events WHERE eventId = :eventId")
    suspend fun delete(eventId: String)

    @Query("DELETE FROM completed_events")
    suspend fun deleteAll()
}
