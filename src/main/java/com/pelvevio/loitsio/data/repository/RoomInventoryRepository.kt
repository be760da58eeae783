/*
 * Maps InventoryDao rows to domain OwnedItem values keyed by item id, and performs purchases,
 * equips and bulk replacement through the DAO. Every write except replaceAllOwnedItems turns a
 * thrown exception into Result.failure, and equipping reads StaticCatalog to find the target's
 * category.
 */
package com.pelvevio.loitsio.data.repository

import com.pelvevio.loitsio.data.local.InventoryDao
import com.pelvevio.loitsio.data.local.entities.OwnedItemEntity
import com.pelvevio.loitsio.domain.inventory.InventoryRepository
import com.pelvevio.loitsio.domain.inventory.OwnedItem
import com.pelvevio.loitsio.domain.inventory.StaticCatalog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomInventoryRepository(
    private val inventoryDao: InventoryDao
) : InventoryRepository {

    /**
     * Each emission from the DAO flow is rebuilt as a map; associate keeps the last entity when an
     * itemId repeats.
     */
    override fun getOwnedItems(): Flow<Map<String, OwnedItem>> =
        inventoryDao.getOwnedItems().map { entities ->
            entities.associate { it.itemId to OwnedItem(it.itemId, it.isEquipped) }
        }

    override suspend fun purchaseItem(itemId: String, price: Int): Result<Unit> = try {
        inventoryDao.insertOwnedItem(
            OwnedItemEntity(
                itemId = itemId,
                isEquipped = false,
                purchasedAt = System.currentTimeMillis()
            )
        )
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun equipItem(itemId: String): Result<Unit> = try {
        // An id missing from StaticCatalog returns a failure before any DAO call.
        val item = StaticCatalog.items.find { it.id == itemId }
            ?: return Result.failure(IllegalArgumentException("Item not found in catalog"))
        // Only one item per category may be equipped, so clear the whole category first.
        val sameCategoryIds = StaticCatalog.items
            .filter { it.category == item.category }
            .map { it.id }
        // The target is in sameCategoryIds too, so the category must be cleared before its flag is
        // set; in the reverse order it would end up unequipped.
        inventoryDao.unequipItems(sameCategoryIds)
        inventoryDao.setEquipped(itemId, true)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun unequipItem(itemId: String): Result<Unit> = try {
        inventoryDao.setEquipped(itemId, false)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    /**
     * Exceptions propagate from here, and every purchasedAt becomes the current time because
     * OwnedItem holds no timestamp.
     */
    override suspend fun replaceAllOwnedItems(items: List<OwnedItem>) {
        inventoryDao.deleteAllOwnedItems()
        items.forEach { item ->
            inventoryDao.insertOwnedItem(
                OwnedItemEntity(
                    itemId = item.itemId,
                    isEquipped = item.isEquipped,
                    purchasedAt = System.currentTimeMillis()
                )
            )
        }
    }
}
