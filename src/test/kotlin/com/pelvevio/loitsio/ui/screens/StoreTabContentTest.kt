package com.pelvevio.loitsio.ui.screens

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.pelvevio.loitsio.util.SoundManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoreTabContentTest : ScreenTest() {
    @Test
    fun buyEquipSwapAndUnequipThemesAndTheGatesThatRefuse() {
        val (app, vm) = startApp()
        vm.addGems(60 - vm.state.value.gems)
        show {
            val state by vm.state.collectAsState()
            StoreTabContent(state, vm::purchaseItem, vm::equipItem, vm::unequipItem, SoundManager(app)) { _, _ -> }
        }
        fun owned(id: String) = vm.state.value.ownedItems[id]

        // Emerald Glow and Solar Flare cost 25 each.
        rule.onAllNodesWithText("25 G")[0].performClick()
        settle { owned("theme_emerald") != null && vm.state.value.gems == 35 }
        rule.onAllNodesWithText("25 G")[0].performClick()
        settle { owned("theme_sunset") != null && vm.state.value.gems == 10 }

        rule.onAllNodesWithText("EQUIP")[0].performClick()
        settle { owned("theme_emerald")?.isEquipped == true }
        assertEquals(Color(0xFF00C853), vm.state.value.themeColor)
        rule.onNodeWithText("EQUIP").performClick()
        settle { owned("theme_sunset")?.isEquipped == true && owned("theme_emerald")?.isEquipped == false }
        assertEquals(Color(0xFFFF6D00), vm.state.value.themeColor)
        rule.onNodeWithText("EQUIPPED").performClick()
        settle { owned("theme_sunset")?.isEquipped == false }
        assertEquals(Color.Cyan, vm.state.value.themeColor)

        // Too few gems, then an item behind an achievement not yet unlocked.
        vm.purchaseItem("util_amulet")
        assertEquals("Not enough gems!", vm.state.value.importExportMessage)
        vm.addGems(500)
        vm.purchaseItem("theme_amethyst")
        assertEquals("Unlock \"Level Surge\" first!", vm.state.value.importExportMessage)
        vm.purchaseItem("util_amulet")
        settle { owned("util_amulet") != null && vm.state.value.gems == 110 }
        assertFalse("theme_amethyst" in vm.state.value.ownedItems)

        // The amulet's buff: +15% XP.
        vm.equipItem("util_amulet")
        settle { owned("util_amulet")?.isEquipped == true }
        val xp = vm.state.value.xp
        vm.addXp(100)
        assertEquals(xp + 115, vm.state.value.xp)
    }
}
