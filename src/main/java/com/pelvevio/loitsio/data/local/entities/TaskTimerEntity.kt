/*
 * Defines the Room table task_timers, holding named timers that each belong to one task through
 * taskId and are deleted along with it.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

@Entity(
    tableName="task_timers",
    foreignKeys = [
        ForeignKey(
            entity=TaskEntity::class,
            parentColumns = ["id"],
            childColumns = ["taskId"],
            onDelete=ForeignKey.CASCADE
        )
    ]
)
/**
 * The defaults create a stopped timer with no elapsed time and no start instant.
 */
data class TaskTimerEntity(
    @PrimaryKey val id:String,
    @ColumnInfo(index=true) val taskId:String,
    val name:String,
    val elapsedMillis:Long=0,
    val startedAt:Long?=null,
    val isRunning:Boolean=false,
)
