/*
 * Drives the gem store through MainActivity. openStore sets an exact gem balance on a fresh
 * install and opens the Store tab; tests then buy items by their price buttons, check that
 * disabled buttons and the view model's own checks refuse purchases, and equip and unequip items.
 * Purchases and equips land asynchronously, so each step waits on the view model state before the
 * next tap and then lets the UI catch up.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.pelvevio.loitsio.FreshApp
import com.pelvevio.loitsio.settle
import com.pelvevio.loitsio.viewModel
import com.pelvevio.loitsio.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The gem store from MainActivity: buy, the gates that refuse, equip and unequip. */
@RunWith(RobolectricTestRunner::class)
class StoreTabContentTest {
    @get:Rule(order = 0) val compose = createEmptyComposeRule()
    @get:Rule(order = 1) val fresh = FreshApp(compose)

    /** A fresh install with [gems] gems, on the Store tab. */
    private fun openStore(gems: Int): MainViewModel {
        val vm = fresh.launch().viewModel()
        settle { vm.persistedSettingsLoaded }
        // Adding the difference sets the balance to exactly gems, whatever the fresh install
        // starts with.
        vm.addGems(gems - vm.state.value.gems)
        fresh.tapToStart()
        fresh.click("Store")
        return vm
    }


    @Test
    fun buyingTakesThePriceAndTooFewGemsOrALockedItemRefuse() {
        val vm = openStore(60)
        // With 60 gems the 100 G item is disabled.
        compose.onNodeWithText("100 G").assertIsNotEnabled()
        compose.onAllNodes(hasText("LOCKED") and hasClickAction())[0].assertIsNotEnabled()

        // Buying at 25 from 60 leaves 35.
        fresh.click("25 G")
        settle { "theme_emerald" in vm.state.value.ownedItems && vm.state.value.gems == 35 }
        fresh.letItRun()
        compose.onNodeWithText("35").assertExists()
        compose.onNodeWithText("EQUIP").assertExists()

        // The view model's own gates, should a purchase reach it anyway.
        vm.purchaseItem("effect_glitch_plus")
        assertEquals("Not enough gems!", vm.state.value.importExportMessage)
        vm.addGems(500)
        // With 535 gems the amethyst theme is still refused, on its unlock requirement.
        vm.purchaseItem("theme_amethyst")
        assertEquals("Unlock \"Level Surge\" first!", vm.state.value.importExportMessage)
        fresh.letItRun()
        // Both refusals leave the balance at 35 + 500.
        assertEquals(535, vm.state.value.gems)
        assertFalse("theme_amethyst" in vm.state.value.ownedItems || "effect_glitch_plus" in vm.state.value.ownedItems)
    }

    @Test
    fun equippedItemsApplyTheirBuffAndASecondOfOneCategoryTakesTheFirstsPlace() {
        val vm = openStore(450)
        // null when the item is not owned.
        fun equipped(id: String) = vm.state.value.ownedItems[id]?.isEquipped
        // Each purchase lands (on Room's thread) before the next tap, as a user sees it land.
        fresh.click("25 G")
        settle { vm.state.value.ownedItems.keys == setOf("theme_emerald") && vm.state.value.gems == 425 }
        fresh.letItRun()
        // After the first buy its button becomes EQUIP, so the first 25 G button is now a
        // different item.
        fresh.click("25 G")
        settle { vm.state.value.ownedItems.size == 2 && vm.state.value.gems == 400 }
        fresh.letItRun()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("600 G"))
        fresh.click("400 G")
        // 450 − 25 − 25 − 400 leaves exactly 0.
        settle { vm.state.value.ownedItems.keys == setOf("theme_emerald", "theme_sunset", "util_amulet") && vm.state.value.gems == 0 }
        fresh.letItRun()

        // Emerald Glow, then Solar Flare in its place; the theme tints the UI and the aura.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Emerald Glow"))
        // The first EQUIP on screen is Emerald Glow's.
        fresh.click("EQUIP")
        settle { equipped("theme_emerald") == true }
        assertEquals(Color(0xFF00C853), vm.state.value.themeColor)
        assertEquals(Color(0xFF00C853), vm.state.value.auraColor)
        fresh.letItRun()
        // The first EQUIP is now Solar Flare's; equipping it unequips Emerald in the same
        // category.
        fresh.click("EQUIP")
        settle { equipped("theme_sunset") == true && equipped("theme_emerald") == false }
        assertEquals(Color(0xFFFF6D00), vm.state.value.themeColor)
        fresh.letItRun()
        // Tapping EQUIPPED unequips, and the theme returns to Cyan.
        fresh.click("EQUIPPED")
        settle { equipped("theme_sunset") == false }
        assertEquals(Color.Cyan, vm.state.value.themeColor)

        // The amulet's buff: +15% XP.
        fresh.letItRun()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Chaos Ring"))
        // The last EQUIP node on screen is the amulet's.
        compose.onAllNodesWithText("EQUIP").onLast().performClick()
        settle { equipped("util_amulet") == true }
        val xp = vm.state.value.xp
        vm.addXp(100)
        // 100 XP with the 15% buff gives 115.
        assertEquals(xp + 115, vm.state.value.xp)
    }
}
