/*
 * Runs inventory store actions: buying, equipping and unequipping catalog items. A purchase is
 * checked against the MainState snapshot for gems and any required achievement before the
 * repository call runs in a coroutine on the given scope. Every outcome is reported to the user
 * through importExportMessage on the shared state flow.
 */
package com.pelvevio.loitsio.viewmodel

import com.pelvevio.loitsio.domain.achievement.AchievementEngine
import com.pelvevio.loitsio.domain.inventory.InventoryRepository
import com.pelvevio.loitsio.domain.inventory.StaticCatalog
import com.pelvevio.loitsio.domain.model.Task
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class InventoryStoreActions(
    private val scope: CoroutineScope,
    private val state: MutableStateFlow<MainState>,
    private val inventoryRepository: InventoryRepository,
    private val achievementEngine: AchievementEngine,
    private val completedTasks: () -> List<Task>,
    private val saveSettings: () -> Unit
) {
    fun purchaseItem(itemId: String) {
        // An id not in StaticCatalog returns silently, with no message.
        val item = StaticCatalog.items.firstOrNull { it.id == itemId } ?: return
        val currentState = state.value

        // Example: 40 gems against a price of 50 stops here with a message.
        if (currentState.gems < item.price) {
            state.update { it.copy(importExportMessage = "Not enough gems!") }
            return
        }

        // evaluate is run again only to find the achievement's title for the message.
        if (item.unlockAchievementId != null && item.unlockAchievementId !in currentState.unlockedAchievementIds) {
            val achievement = achievementEngine.evaluate(
                completedTasks(),
                currentState.level,
                currentState.streak,
                currentState.maxBatchCount,
                currentState.questWizardUses,
                currentState.cleanSlateCount
            ).firstOrNull { it.id == item.unlockAchievementId }
            // Used when evaluate returns no achievement with the required id.
            val achievementName = achievement?.title ?: "a secret achievement"
            state.update { it.copy(importExportMessage = "Unlock \"$achievementName\" first!") }
            return
        }

        // Gems are deducted locally only after the repository reports success, and saveSettings
        // runs after that deduction.
        scope.launch {
            val result = inventoryRepository.purchaseItem(itemId, item.price)
            if (result.isSuccess) {
                // Example: 120 gems and price 50 leave 70.
                state.update { it.copy(gems = it.gems - item.price) }
                saveSettings()
                state.update { it.copy(importExportMessage = "Purchased ${item.name}!") }
            } else {
                state.update { it.copy(importExportMessage = "Purchase failed: ${result.exceptionOrNull()?.message}") }
            }
        }
    }

    fun equipItem(itemId: String) {
        // Only failures change state here; a successful equip sets no message.
        scope.launch {
            val result = inventoryRepository.equipItem(itemId)
            if (result.isFailure) {
                state.update { it.copy(importExportMessage = "Equip failed: ${result.exceptionOrNull()?.message}") }
            }
        }
    }

    fun unequipItem(itemId: String) {
        scope.launch {
            val result = inventoryRepository.unequipItem(itemId)
            if (result.isFailure) {
                state.update { it.copy(importExportMessage = "Unequip failed: ${result.exceptionOrNull()?.message}") }
            }
        }
    }
}
