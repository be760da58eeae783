/*
 * Draws an adventurer figure with an optional aura and particles, a ground shadow and a sprite
 * that slowly grows and shrinks. One infinite transition drives the sprite's scale, and that scale
 * is held at 1 when animations are disabled. Aura and particles appear only when a colour is given
 * and animations are on. Children stack in declaration order inside a bottom-aligned Box, so later
 * layers paint over earlier ones.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.inventory.ItemRarity
import com.pelvevio.loitsio.viewmodel.AdventurerGender

/**
 * A null auraColor hides the aura whatever auraRarity is. Male selects char3, and any other gender
 * selects char5.
 */
@Composable
fun AdventurerAvatar(
    modifier: Modifier = Modifier,
    animationsEnabled: Boolean = true,
    gender: AdventurerGender = AdventurerGender.Female,
    auraColor: Color? = null,
    auraRarity: ItemRarity = ItemRarity.COMMON
) {
    // The transition runs even when animations are disabled. Only its value is ignored at that
    // point.
    val infiniteTransition = rememberInfiniteTransition(label = "adventurerBreathe")
    
    // The scale moves between 0.96 and 1.04 over 2000 ms in each direction, so a full out-and-back
    // cycle takes 4000 ms. Reverse mode avoids a jump at the turn.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.04f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "breatheScale"
    )

    // With animations off, the sprite is drawn at its natural size.
    val activeScale = if (animationsEnabled) scale else 1f

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomCenter
    ) {
        // 1. Aura Background
        if (auraColor != null && animationsEnabled) {
            AuraEffect(
                modifier = Modifier
                    .size(280.dp)
                    .align(Alignment.Center),
                color = auraColor,
                rarity = auraRarity,
                animationsEnabled = animationsEnabled
            )
            
            // COMMON rarity gets the aura only. LEGENDARY gets 30 particles, and any other
            // non-common rarity gets 15.
            if (auraRarity != ItemRarity.COMMON) {
                ParticleEffect(
                    modifier = Modifier
                        .size(240.dp)
                        .align(Alignment.Center),
                    color = auraColor,
                    particleCount = if (auraRarity == ItemRarity.LEGENDARY) 30 else 15,
                    animationsEnabled = animationsEnabled
                )
            }
        }

        // 2. Contact Shadow
        ContactShadow(
            modifier = Modifier
                .width(120.dp)
                .height(18.dp)
                .offset(y = 8.dp),
            color = Color.Black.copy(alpha = 0.6f),
            blurRadius = 14.dp
        )

        // 3. Character Sprite
        Image(
            painter = painterResource(id = if (gender == AdventurerGender.Male) R.drawable.char3 else R.drawable.char5),
            contentDescription = "Adventurer Avatar",
            modifier = Modifier
                .size(240.dp)
                .graphicsLayer {
                    scaleX = activeScale
                    scaleY = activeScale
                    // The pivot sits at the bottom centre, so the feet stay on the shadow. At
                    // 1.04, the 240dp sprite grows about 9.6dp, all of it upward.
                    transformOrigin = TransformOrigin(0.5f, 1.0f)
                },
            contentScale = ContentScale.Fit
        )
    }
}
