package com.pelvevio.loitsio.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * IDs of events the user has marked complete.
 */
@Entity(tableName = "completed_events")
data class CompletedEventEntity(
    @PrimaryKey val eventId: String,
    val completedAt: Long
)
