/*
 * Renders the gem store, where the player buys catalog items with gems and equips or unequips
 * items they already own. StoreTabContent reads MainState and shows the gem balance in a header.
 * It then lays out StaticCatalog.items in a grid and works out owned, equipped, unlocked and
 * affordable flags for each item before handing them to StoreItemCard. The card only draws those
 * flags and reports taps upward as item-id callbacks, so new gem counts or ownership appear only
 * when a new MainState arrives and the screen recomposes. Sound, vibration and haptic settings are
 * read from the same state and passed down to every card's buttons.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.inventory.CatalogItem
import com.pelvevio.loitsio.domain.inventory.ItemRarity
import com.pelvevio.loitsio.domain.inventory.StaticCatalog
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.PixelButton
import com.pelvevio.loitsio.ui.components.DirectionalShadow
import com.pelvevio.loitsio.util.SoundManager
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Keeps no state of its own. Every value comes from the state parameter, and each of the three
 * action callbacks receives the id of the catalog item that was tapped.
 */
@Composable
fun StoreTabContent(
    state: MainState,
    onPurchase: (String) -> Unit,
    onEquip: (String) -> Unit,
    onUnequip: (String) -> Unit,
    soundManager: SoundManager,
    triggerHaptic: (Long, HapticType) -> Unit
) {
    // The configuration is read during composition, so a rotation recomposes this screen and the
    // grid switches its column count.
    val config = LocalConfiguration.current
    // Only ORIENTATION_LANDSCAPE counts as landscape. Portrait and undefined orientations both
    // fall through to the two-column layout.
    val isLandscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE

    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("GEM STORE", color = state.themeColor, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            // The balance badge has a translucent black fill and a half-transparent border in the
            // same gold as the gem count.
            Surface(
                shape = MaterialTheme.shapes.small,
                color = Color.Black.copy(alpha = 0.6f),
                border = BorderStroke(1.dp, Color(0xFFFFD700).copy(alpha = 0.5f))
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The raw integer is printed with no grouping, so a balance of 1250 appears as
                    // "1250" followed by a smaller "G".
                    Text("${state.gems}", color = Color(0xFFFFD700), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(4.dp))
                    Text("G", color = Color(0xFFFFD700), fontSize = 11.sp)
                }
            }
        }

        // Three columns in landscape, two otherwise. The 24dp bottom content padding lets the last
        // row scroll clear of the screen edge.
        LazyVerticalGrid(
            columns = if (isLandscape) GridCells.Fixed(3) else GridCells.Fixed(2),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 24.dp)
        ) {
            // Each catalog item gets flags worked out from state: owned and equipped are read from
            // the owned-item map by id. Every card's haptic is sent as HapticType.UI.
            items(StaticCatalog.items) { item ->
                StoreItemCard(
                    item = item,
                    isOwned = state.ownedItems.containsKey(item.id),
                    isEquipped = state.ownedItems[item.id]?.isEquipped == true,
                    isUnlocked = state.isItemUnlocked(item),
                    canAfford = state.gems >= item.price,
                    onPurchase = { onPurchase(item.id) },
                    onEquip = { onEquip(item.id) },
                    onUnequip = { onUnequip(item.id) },
                    soundManager = soundManager,
                    triggerHaptic = { triggerHaptic(it, HapticType.UI) },
                    isSoundEnabled = state.isSoundEnabled,
                    vibrationEnabled = state.isVibrationEnabled,
                    hapticIntensity = state.hapticIntensity,
                    themeColor = state.themeColor
                )
            }
        }
    }
}

/**
 * Draws one catalog entry from flags the caller has already computed. Its callbacks take no
 * arguments because the caller has already bound them to this item's id.
 */
@Composable
private fun StoreItemCard(
    item: CatalogItem,
    isOwned: Boolean,
    isEquipped: Boolean,
    isUnlocked: Boolean,
    canAfford: Boolean,
    onPurchase: () -> Unit,
    onEquip: () -> Unit,
    onUnequip: () -> Unit,
    soundManager: SoundManager,
    triggerHaptic: (Long) -> Unit,
    isSoundEnabled: Boolean,
    vibrationEnabled: Boolean,
    hapticIntensity: Float,
    themeColor: Color
) {
    // Rarity Glow Animation
    val infiniteTransition = rememberInfiniteTransition(label = "rarityGlow")
    // The alpha moves from 0.2 to 0.6 over 1500 ms and then back, because of RepeatMode.Reverse,
    // so one full pulse takes 3 seconds. Each card builds its own transition, and the value is
    // read only in the rarity-border branch below.
    val glowAlpha by infiniteTransition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.6f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500),
            repeatMode = RepeatMode.Reverse
        ),
        label = "glow"
    )

    val rarityColor = item.rarity.color
    // The order of the branches sets priority. An equipped item always gets a solid theme-colour
    // border with no pulse, whatever its rarity. An unequipped non-common item pulses in its
    // rarity colour. An unequipped common item gets a fixed faint white border.
    val cardBorderColor = when {
        isEquipped -> themeColor
        item.rarity != ItemRarity.COMMON -> rarityColor.copy(alpha = glowAlpha)
        else -> Color.White.copy(alpha = 0.15f)
    }

    // Non-common items cast a shadow tinted with their rarity colour. Common items fall back to a
    // half-transparent black shadow.
    val shadowColor = if (item.rarity != ItemRarity.COMMON) {
        rarityColor.copy(alpha = 0.3f)
    } else {
        Color.Black.copy(alpha = 0.5f)
    }

    // The whole card surface is the content of DirectionalShadow, so the shadow follows the card's
    // size.
    DirectionalShadow(
        shadowColor = shadowColor
    ) {
        // The border is 2dp when equipped and 1dp otherwise, which thickens the theme-colour
        // outline chosen above.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = Color.Black.copy(alpha = 0.72f),
            border = BorderStroke(if (isEquipped) 2.dp else 1.dp, cardBorderColor)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top
            ) {
                // Rarity Tag
                Text(
                    text = item.rarity.label.uppercase(),
                    color = rarityColor,
                    fontSize = 8.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp,
                    modifier = Modifier
                )

                // Padding is applied after size, so the icon area inside is 64 − 2×8 = 48dp
                // square.
                Box(
                    modifier = Modifier
                        .size(64.dp)
                        .padding(8.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Legendary Background Glow
                    if (item.rarity == ItemRarity.LEGENDARY) {
                        // This Box is the first child, so it draws beneath whichever icon, swatch
                        // or placeholder follows it.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(androidx.compose.foundation.shape.CircleShape)
                                .background(
                                    Brush.radialGradient(
                                        colors = listOf(
                                            rarityColor.copy(alpha = 0.4f),
                                            Color.Transparent
                                        )
                                    )
                                )
                        )
                    }

                    // The branches are checked in order. A locked item shows "???" even if it has
                    // an icon. iconResId is checked before assetValue, so an item with both shows
                    // the image. An item with neither an icon nor a "#" asset leaves the box empty
                    // apart from any legendary glow. A "#" value that
                    // android.graphics.Color.parseColor cannot read throws
                    // IllegalArgumentException during composition.
                    if (!isUnlocked) {
                        Text("???", color = Color.Gray, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    } else if (item.iconResId != null) {
                        Image(
                            painter = painterResource(id = item.iconResId),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else if (item.assetValue.startsWith("#")) {
                        // Color swatch for hex asset values
                        Surface(
                            modifier = Modifier.fillMaxSize(),
                            shape = MaterialTheme.shapes.extraSmall,
                            color = Color(android.graphics.Color.parseColor(item.assetValue)),
                            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.3f))
                        ) {}
                    }
                }

                // A locked item's real name is replaced with "LOCKED". maxLines = 1 keeps long
                // names from growing the card's height.
                Text(
                    text = if (isUnlocked) item.name else "LOCKED",
                    color = if (isUnlocked) Color.White else Color.Gray,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )

                // The category label is shown even for locked items, so players can see what kind
                // of item they have yet to unlock.
                Text(
                    text = item.category.label.uppercase(),
                    color = Color.Gray,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                // Owned items get a toggle button that is never disabled. It plays a click, sends
                // a haptic, then calls onUnequip if the item is equipped and onEquip if it is not.
                if (isOwned) {
                    // While the item is equipped, the button reads "EQUIPPED" in black on the
                    // theme colour. Tapping it unequips the item.
                    PixelButton(
                        text = if (isEquipped) "EQUIPPED" else "EQUIP",
                        onClick = {
                            soundManager.playSound("click", isSoundEnabled)
                            triggerHaptic(30L)
                            if (isEquipped) onUnequip() else onEquip()
                        },
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        backgroundColor = if (isEquipped) themeColor else Color.DarkGray,
                        textColor = if (isEquipped) Color.Black else Color.White,
                        onSound = { soundManager.playSound(it, isSoundEnabled) },
                        vibrationEnabled = vibrationEnabled,
                        hapticIntensity = hapticIntensity
                    )
                } else {
                    // The button is enabled only when the item is both affordable and unlocked.
                    // For example, with 400 gems and a 500-gem unlocked item, it still reads "500
                    // G" in gold but is disabled. A locked item shows a grey "LOCKED" button
                    // whatever the balance.
                    PixelButton(
                        text = if (isUnlocked) "${item.price} G" else "LOCKED",
                        onClick = {
                            soundManager.playSound("click", isSoundEnabled)
                            triggerHaptic(50L)
                            onPurchase()
                        },
                        modifier = Modifier.fillMaxWidth().height(36.dp),
                        enabled = canAfford && isUnlocked,
                        backgroundColor = if (isUnlocked) Color(0xFFFFD700) else Color.DarkGray,
                        textColor = if (isUnlocked) Color.Black else Color.Gray,
                        onSound = { soundManager.playSound(it, isSoundEnabled) },
                        vibrationEnabled = vibrationEnabled,
                        hapticIntensity = hapticIntensity
                    )
                }
            }
        }
    }
}
