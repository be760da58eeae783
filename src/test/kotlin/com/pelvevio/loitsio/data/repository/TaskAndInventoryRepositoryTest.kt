/*
 * Drives two repositories. The in-memory task repository reads time from a lambda over a mutable
 * now, and the inventory repository runs over MapInventoryDao, a DAO whose rows live in a
 * StateFlow of maps. Completing a respawning task hides it until now moves a day on and refresh
 * brings back its copy. Equipping a second theme unequips the first while a cosmetic stays
 * equipped.
 */
package com.pelvevio.loitsio.data.repository

import com.pelvevio.loitsio.data.local.InventoryDao
import com.pelvevio.loitsio.data.local.entities.OwnedItemEntity
import com.pelvevio.loitsio.domain.inventory.OwnedItem
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.domain.model.TaskRespawnMode
import com.pelvevio.loitsio.domain.repository.CompletionReward
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TaskAndInventoryRepositoryTest {
    private val day = 86_400_000L

    @Test
    fun completingRespawningTaskSchedulesCopyUntilItIsDue() {
        // A var read by the clock lambda, so moving it forward changes what the repository takes
        // as the current time.
        var now = 10 * day
        val daily = Task("d", "Stretch", createdAt = 0L, dueDate = null, priority = 1, respawn = true, respawnMode = TaskRespawnMode.DAILY)
        val once = Task("o", "Call bank", createdAt = 0L, dueDate = null, priority = 2)
        val repo = InMemoryTaskRepository(listOf(daily, once)) { now }

        val done = repo.completeTask("d", completedAt = now, earnedXp = 100, earnedGems = 1)!!
        // The respawning task leaves the open list at once and its copy is not shown yet, so only
        // the one-off task remains.
        assertEquals(listOf("o"), repo.tasks.value.map { it.id })
        assertEquals(listOf(done), repo.completedTasks.value)
        assertNull(repo.completeTask("missing", now, 0, 0))

        now += day
        repo.refresh()
        val respawned = repo.tasks.value.single { it.title == "Stretch" }
        // A day later the copy is created at day 11 and is open at once, with no availableAt still
        // pending.
        assertEquals(listOf(11 * day, null, false), listOf(respawned.createdAt, respawned.availableAt, respawned.completed))

        // Ids not in the open list are skipped, so only the result for o comes back.
        val batch = repo.completeTasks(mapOf("o" to CompletionReward(200, 2), "gone" to CompletionReward(1, 1)), now)
        assertEquals(listOf(200), batch.map { it.earnedXp })
        repo.deleteTask(respawned.id)
        // With o completed and the copy deleted, no open tasks remain.
        assertTrue(repo.tasks.value.isEmpty())
    }

    /** Keeps rows in a map; unequipItems clears the ids it is given. */
    private class MapInventoryDao : InventoryDao {
        val rows = MutableStateFlow(mapOf<String, OwnedItemEntity>())
        override fun getOwnedItems() = rows.map { it.values.toList() }
        /**
         * Rows are keyed by itemId, so inserting an existing id replaces its row.
         */
        override suspend fun insertOwnedItem(item: OwnedItemEntity) { rows.value += item.itemId to item }
        override suspend fun unequipItems(itemIds: List<String>) { rows.value = rows.value.mapValues { (id, e) -> if (id in itemIds) e.copy(isEquipped = false) else e } }
        override suspend fun unequipAll() = unequipItems(rows.value.keys.toList())
        /**
         * Unknown ids are ignored rather than inserted.
         */
        override suspend fun setEquipped(itemId: String, equipped: Boolean) { rows.value[itemId]?.let { insertOwnedItem(it.copy(isEquipped = equipped)) } }
        override suspend fun deleteAllOwnedItems() { rows.value = emptyMap() }
    }

    @Test
    fun equippingKeepsOneItemPerCategory() = runBlocking {
        val repo = RoomInventoryRepository(MapInventoryDao())
        repo.replaceAllOwnedItems(listOf(OwnedItem("theme_emerald", true), OwnedItem("theme_sunset"), OwnedItem("cosmetic_halo", true)))
        assertTrue(repo.equipItem("theme_sunset").isSuccess)
        val owned = repo.getOwnedItems().first()
        // Only the other theme is unequipped; the cosmetic stays on.
        assertEquals(mapOf("theme_emerald" to false, "theme_sunset" to true, "cosmetic_halo" to true), owned.mapValues { it.value.isEquipped })
        assertTrue(repo.equipItem("no_such_item").isFailure)
    }
}
