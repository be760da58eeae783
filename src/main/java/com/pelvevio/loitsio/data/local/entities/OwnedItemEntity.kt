/*
 * Room row marking an owned item, when it was bought and whether it is equipped.
 */
package com.pelvevio.loitsio.data.local.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "owned_items")
data class OwnedItemEntity(
    @PrimaryKey val itemId: String,
    val isEquipped: Boolean,
    val purchasedAt: Long
)
