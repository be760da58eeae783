/*
 * Contract for reading and changing owned items. Reads come as a Flow of id-keyed maps, and
 * purchase, equip and unequip report failures through Result.
 */
package com.pelvevio.loitsio.domain.inventory

import kotlinx.coroutines.flow.Flow

interface InventoryRepository {
    fun getOwnedItems(): Flow<Map<String, OwnedItem>>
    suspend fun purchaseItem(itemId: String, price: Int): Result<Unit>
    suspend fun equipItem(itemId: String): Result<Unit>
    suspend fun unequipItem(itemId: String): Result<Unit>
    
    suspend fun replaceAllOwnedItems(items: List<OwnedItem>)
}
