package com.pelvevio.loitsio.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelvevio.loitsio.data.local.entities.OwnedItemEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface InventoryDao {
    @Query("SELECT * FROM inventory")
    fun getOwnedItems(): Flow<List<OwnedItemEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOwnedItem(item: OwnedItemEntity)

    /**
     * Room expands itemIds into one placeholder per element. An empty list leaves IN (), which
     * SQLite treats as matching no row.
     */
    @Query(
        """
    UPDATE inventory
    SET equipped = 0
    WHERE itemId IN (:itemIds)
"""
    )
    suspend fun unequipItems(itemIds: List<String>)

    @Query("UPDATE inventory SET equipped = 0")
    suspend fun unequipAll()

    /**
     * The Boolean is stored as 1 or 0, matching the 0 written by the unequip queries.
     */
    @Query("UPDATE inventory SET equipped = :equipped WHERE itemId = :itemId")
    suspend fun setEquipped(itemId: String, equipped: Boolean)

    @Query("DELETE FROM inventory")
    suspend fun deleteAllOwnedItems()
}
