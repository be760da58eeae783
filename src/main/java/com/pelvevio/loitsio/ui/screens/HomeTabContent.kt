/*
 * Renders the home tab from a MainState snapshot. It picks a portrait column or a landscape
 * two-column row based on the orientation in the current configuration. HomeTabContent runs two
 * infinite hover animations and passes their values down to HomeLogo and HomeQuestButton, with the
 * values replaced by zero when animations are disabled. Each of those shifts its image vertically
 * by the offset and derives a contact shadow's alpha from it. Both layouts use the same pieces:
 * logo, adventurer avatar, daily challenges panel, horizontal chaos bar, stats card and quest
 * button. These composables only read MainState, and user actions leave through the onStartQuest,
 * onAddQuickTask and onSoundEffect callbacks.
 */
package com.pelvevio.loitsio.ui.screens

import android.content.res.Configuration
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.DailyChallenge
import com.pelvevio.loitsio.ui.components.AdventurerAvatar
import com.pelvevio.loitsio.ui.components.ChaosBar
import com.pelvevio.loitsio.ui.components.ChaosBarOrientation
import com.pelvevio.loitsio.ui.components.ContactShadow
import com.pelvevio.loitsio.ui.components.StatRow
import com.pelvevio.loitsio.ui.components.XPProgressBar
import com.pelvevio.loitsio.viewmodel.MainState

/**
 * Entry point for the home tab. The layout choice is read from LocalConfiguration on every
 * composition, so a new configuration value selects the matching layout on the next recomposition.
 */
@Composable
fun HomeTabContent(
    state: MainState,
    onStartQuest: () -> Unit,
    onAddQuickTask: () -> Unit,
    onSoundEffect: (String) -> Unit
) {
    val configuration = LocalConfiguration.current
    val orientation = configuration.orientation

    // The transition runs even when animations are disabled, because only the value used is
    // swapped for zero below. It swings from -8 to 8 over 2000 ms, then Reverse brings it back, so
    // a full up-and-down cycle takes 4000 ms.
    val infiniteTransition = rememberInfiniteTransition(label = "homeLogoHover")
    val logoHoverOffset by infiniteTransition.animateFloat(
        initialValue = -8f,
        targetValue = 8f,
        animationSpec = infiniteRepeatable(
            animation = tween(2000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "logoHoverOffset"
    )
    // Passing 0f gives HomeLogo a shadowProgress of 0.5. A still logo therefore shows its shadow
    // at the midpoint alpha rather than at either extreme.
    val actualLogoHoverOffset = if (state.isAnimationsEnabled) logoHoverOffset else 0f

    // This is a separate transition with a smaller ±6 range and a 1400 ms half-period. The quest
    // button bobs faster than the logo and drifts out of phase with it.
    val startQuestHoverTransition = rememberInfiniteTransition(label = "startQuestHover")
    val startQuestHoverOffset by startQuestHoverTransition.animateFloat(
        initialValue = -6f,
        targetValue = 6f,
        animationSpec = infiniteRepeatable(
            animation = tween(1400),
            repeatMode = RepeatMode.Reverse
        ),
        label = "startQuestHoverOffset"
    )
    // This is zeroed the same way as the logo offset. HomeQuestButton's shadow formula expects
    // values in the -6 to 6 range produced here.
    val actualStartQuestHoverOffset = if (state.isAnimationsEnabled) startQuestHoverOffset else 0f

    // Only an explicit landscape value selects the landscape layout. Portrait and any other
    // orientation value fall through to the single portrait column.
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        HomeLandscapeLayout(
            state = state,
            logoHoverOffset = actualLogoHoverOffset,
            startQuestHoverOffset = actualStartQuestHoverOffset,
            onStartQuest = onStartQuest,
            onAddQuickTask = onAddQuickTask,
            onSoundEffect = onSoundEffect
        )
    } else {
        // Portrait Layout
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo and avatar share the row equally through weight(1f).
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HomeLogo(
                    logoHoverOffset = actualLogoHoverOffset,
                    onStartQuest = onStartQuest,
                    onAddQuickTask = onAddQuickTask,
                    modifier = Modifier.weight(1f)
                )
                // scale(0.62f) shrinks the avatar only when drawn. Its layout slot keeps the full
                // weighted width, so the row's spacing does not change.
                HomeAdventurer(
                    state = state,
                    modifier = Modifier
                        .weight(1f)
                        .scale(0.62f)
                )
            }
            
            // Daily Challenges Panel
            DailyChallengesPanel(state)

            // Chaos Bar (Horizontal)
            ChaosBar(
                chaos = state.chaos,
                isEnabled = state.isChaosEnabled,
                animationsEnabled = state.isAnimationsEnabled,
                orientation = ChaosBarOrientation.Horizontal,
                modifier = Modifier.fillMaxWidth(0.8f)
            )

            // The stats card is the only receiver of onSoundEffect, which it forwards to the XP
            // progress bar.
            HomeStats(state, onSoundEffect)

            HomeQuestButton(
                startQuestHoverOffset = actualStartQuestHoverOffset,
                onStartQuest = onStartQuest,
                onAddQuickTask = onAddQuickTask
            )
        }
    }
}

/**
 * Draws the floating logo image over a contact shadow whose strength follows the hover offset.
 * Tapping the image starts a quest, and long-pressing it adds a quick task.
 */
@Composable
private fun HomeLogo(
    logoHoverOffset: Float,
    onStartQuest: () -> Unit,
    onAddQuickTask: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so the portrait weight applies before fillMaxWidth.
    // BottomCenter alignment anchors both children to the bottom edge, which lets the shadow's 25
    // dp y offset place it just beneath the image.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Dynamic shadow
        val shadowProgress = (logoHoverOffset + 8f) / 16f
        // shadowProgress maps the -8 to 8 offset onto 0 to 1. For example, offset -8 (logo raised)
        // gives progress 0, alpha 0.8 and colour alpha 0.3. Offset 8 (logo lowered, since positive
        // translationY moves down) gives progress 1, alpha 1.0 and colour alpha 0.6. The shadow
        // darkens as the logo nears it.
        val shadowAlpha = 0.8f + (shadowProgress * 0.2f)
        val shadowMaxAlpha = 0.3f + (shadowProgress * 0.3f)
        
        ContactShadow(
            modifier = Modifier
                .fillMaxWidth(0.85f)
                .height(40.dp)
                .offset(y = 25.dp),
            color = Color.Black.copy(alpha = shadowMaxAlpha),
            alpha = shadowAlpha,
            blurRadius = 20.dp
        )

        Image(
            painter = painterResource(id = R.drawable.loitsio_logo_banner),
            contentDescription = "Loitsio Logo",
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .height(240.dp)
                .graphicsLayer {
                    // The dp offset is converted to pixels inside the graphics layer. The image
                    // moves on screen without changing its measured size or shifting its
                    // neighbours.
                    translationY = logoHoverOffset.dp.toPx()
                }
                .combinedClickable(
                    onClick = onStartQuest,
                    onLongClick = onAddQuickTask
                ),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Frames the adventurer avatar in a translucent surface edged with the theme colour. Aura, gender
 * and animation flags are passed straight through from state.
 */
@Composable
private fun HomeAdventurer(
    state: MainState,
    modifier: Modifier = Modifier
) {
    // wrapContentSize lets the surface hug the padded avatar instead of stretching across the
    // whole weighted slot it receives.
    Surface(
        modifier = modifier.wrapContentSize(),
        shape = MaterialTheme.shapes.medium,
        color = Color.Black.copy(alpha = 0.65f),
        border = BorderStroke(2.dp, state.themeColor.copy(alpha = 0.4f))
    ) {
        AdventurerAvatar(
            animationsEnabled = state.isAnimationsEnabled,
            gender = state.adventurerGender,
            auraColor = state.auraColor,
            auraRarity = state.auraRarity,
            modifier = Modifier.padding(horizontal = 32.dp, vertical = 16.dp)
        )
    }
}

/**
 * Stats card showing XP, the level progress bar, streak and gems, all labelled in the theme colour
 * at 70% alpha.
 */
@Composable
private fun HomeStats(
    state: MainState,
    onSoundEffect: (String) -> Unit
) {
    // Each StatRow below gets chaos visuals only when both isAnimationsEnabled and
    // isChaosVisualsEnabled are true. Turning animations off also turns chaos visuals off,
    // whatever the chaos setting is.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.75f),
        border = BorderStroke(2.dp, state.themeColor.copy(alpha = 0.4f))
    ) {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "ADVENTURER STATS",
                color = state.themeColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.ExtraBold,
                modifier = Modifier.padding(bottom = 16.dp)
            )

            // 1. XP Display (Top full width)
            StatRow(
                iconRes = R.drawable.icon_xp,
                label = "XP",
                statValue = "${state.xp}",
                tint = Color(0xFF4DDCFF),
                chaos = state.chaos,
                animationsEnabled = state.isAnimationsEnabled,
                isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled,
                labelColor = state.themeColor.copy(alpha = 0.7f)
            )

            // levelProgress and level are taken from state as they are. No clamping or level
            // calculation happens in this file.
            XPProgressBar(
                progress = state.levelProgress,
                level = state.level,
                modifier = Modifier
                    .padding(vertical = 12.dp)
                    .fillMaxWidth(),
                animationsEnabled = state.isAnimationsEnabled,
                themeColor = state.themeColor,
                onSoundEffect = onSoundEffect
            )

            // 2. Streak row, then Gems below
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The streak value is formatted as a count followed by "DAYS", so 1 shows as "1
                // DAYS". It is the row's only child, so SpaceBetween leaves it at the start edge.
                StatRow(
                    iconRes = R.drawable.icon_complete_badge,
                    label = "STREAK",
                    statValue = "${state.streak} DAYS",
                    tint = Color(0xFF8DFF8A),
                    chaos = state.chaos,
                    animationsEnabled = state.isAnimationsEnabled,
                    isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled,
                    labelColor = state.themeColor.copy(alpha = 0.7f)
                )
            }

            // This spacer separates the streak row from the gems row. Gems is placed after the
            // streak row, not inside it, so it appears on its own line below.
            Spacer(modifier = Modifier.height(12.dp))

            StatRow(
                iconRes = R.drawable.icon_treasure_chest,
                label = "GEMS",
                statValue = "${state.gems}",
                tint = Color(0xFFFFD700),
                chaos = state.chaos,
                animationsEnabled = state.isAnimationsEnabled,
                isChaosVisualsEnabled = state.isAnimationsEnabled && state.isChaosVisualsEnabled,
                labelColor = state.themeColor.copy(alpha = 0.7f)
            )
        }
    }
}

/**
 * Draws the start-quest image with its own hover offset and contact shadow. It offers the same tap
 * and long-press actions as the logo.
 */
@Composable
private fun HomeQuestButton(
    startQuestHoverOffset: Float,
    onStartQuest: () -> Unit,
    onAddQuickTask: () -> Unit
) {
    // The Box has no size modifier, so its size follows its children. The image's fillMaxWidth
    // therefore takes the width the parent column allows.
    Box(
        contentAlignment = Alignment.BottomCenter
    ) {
        // Dynamic shadow
        val shadowProgress = (startQuestHoverOffset + 6f) / 12f
        // This maps the -6 to 6 offset onto 0 to 1. At offset 0 the progress is 0.5, giving alpha
        // 0.925 and colour alpha 0.425. At offset 6 it gives alpha 1.0 and colour alpha 0.5, a
        // narrower swing than the logo's.
        val shadowAlpha = 0.85f + (shadowProgress * 0.15f)
        val shadowMaxAlpha = 0.35f + (shadowProgress * 0.15f)
        
        ContactShadow(
            modifier = Modifier
                .width(220.dp)
                .height(20.dp)
                .offset(y = 10.dp),
            color = Color.Black.copy(alpha = shadowMaxAlpha),
            alpha = shadowAlpha,
            blurRadius = 12.dp
        )

        Image(
            painter = painterResource(id = R.drawable.start_new_quest),
            contentDescription = "Start New Quest",
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .graphicsLayer {
                    // This translation is applied in the layer, like the logo's, so bobbing never
                    // causes relayout.
                    translationY = startQuestHoverOffset.dp.toPx()
                    // The 4 dp elevation shadow is cast using the rounded shape set next. Without
                    // a shape, the layer would use a rectangle for it.
                    shadowElevation = 4.dp.toPx()
                    shape = RoundedCornerShape(12.dp)
                    // With clip false, the rounded shape only shapes the elevation shadow, and the
                    // image itself is drawn uncut.
                    clip = false
                }
                .combinedClickable(
                    onClick = onStartQuest,
                    onLongClick = onAddQuickTask
                ),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Landscape variant. It splits the screen into two equal weighted columns: logo and avatar on the
 * left, everything else on the right. The offsets it receives are already zeroed when animations
 * are off.
 */
@Composable
private fun HomeLandscapeLayout(
    state: MainState,
    logoHoverOffset: Float,
    startQuestHoverOffset: Float,
    onStartQuest: () -> Unit,
    onAddQuickTask: () -> Unit,
    onSoundEffect: (String) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Left Column: Logo & Adventurer
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No modifier is passed, so HomeLogo falls back to fillMaxWidth of the left column.
            HomeLogo(
                logoHoverOffset = logoHoverOffset,
                onStartQuest = onStartQuest,
                onAddQuickTask = onAddQuickTask
            )
            // The avatar is scaled to 0.8 here, compared with 0.62 in portrait, because it has a
            // column to itself instead of sharing a row with the logo.
            HomeAdventurer(
                state = state,
                modifier = Modifier.scale(0.8f)
            )
        }

        // Right Column: Stats & Action Button
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // If there are no challenges, the panel emits nothing, and spacedBy then closes the
            // gap above the chaos bar.
            DailyChallengesPanel(state)

            // Chaos Bar (Horizontal)
            ChaosBar(
                chaos = state.chaos,
                isEnabled = state.isChaosEnabled,
                animationsEnabled = state.isAnimationsEnabled,
                orientation = ChaosBarOrientation.Horizontal,
                modifier = Modifier.fillMaxWidth(0.8f)
            )

            HomeStats(state, onSoundEffect)

            HomeQuestButton(
                startQuestHoverOffset = startQuestHoverOffset,
                onStartQuest = onStartQuest,
                onAddQuickTask = onAddQuickTask
            )
        }
    }
}

/**
 * Lists the day's challenges with a completed/total counter. Each challenge appears through
 * DailyChallengeRow, and a mastery banner is added once all challenges are complete.
 */
@Composable
private fun DailyChallengesPanel(state: MainState) {
    // This early return means every later step can assume the list has at least one entry.
    if (state.dailyChallenges.isEmpty()) return

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = Color.Black.copy(alpha = 0.70f),
        border = BorderStroke(1.dp, state.themeColor.copy(alpha = 0.3f))
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "DAILY CHALLENGES",
                    color = state.themeColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.sp
                )
                // The count is recomputed from isCompleted on each composition. With three
                // challenges and one done, the header reads "1 / 3".
                val completedCount = state.dailyChallenges.count { it.isCompleted }
                Text(
                    text = "$completedCount / ${state.dailyChallenges.size}",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Challenges List
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Challenges are drawn in list order, and each row receives the theme colour for
                // its unfinished progress fill.
                state.dailyChallenges.forEach { challenge ->
                    DailyChallengeRow(challenge = challenge, themeColor = state.themeColor)
                }
            }

            // Mastery Bonus Banner (if all completed)
            val allCompleted = state.dailyChallenges.all { it.isCompleted }
            // all() on an empty list would be true, but the early return above rules that case
            // out. The banner appears only when every listed challenge is completed.
            if (allCompleted) {
                Spacer(modifier = Modifier.height(16.dp))
                // The tinted rounded background is applied before padding, so the colour fills the
                // padded area behind the icon and text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF8DFF8A).copy(alpha = 0.15f), shape = RoundedCornerShape(4.dp))
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.icon_complete_badge),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        colorFilter = ColorFilter.tint(Color(0xFF8DFF8A))
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // The bonus text is a fixed string. This panel only displays it; no gems or
                    // streak are awarded here.
                    Text(
                        text = "MASTERY BONUS CLAIMED: +25 G & +1 STREAK",
                        color = Color(0xFF8DFF8A),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Black
                    )
                }
            }
        }
    }
}

/**
 * Draws one challenge: its description, a DONE tag or gem reward, and a thin progress bar.
 */
@Composable
private fun DailyChallengeRow(challenge: DailyChallenge, themeColor: Color) {
    // The progress fraction is clamped to the range 0 to 1. For example, currentValue 3 with
    // targetValue 5 gives 0.6, and 7 of 5 gives 1.0 instead of overflowing the track.
    val progress = (challenge.currentValue.toFloat() / challenge.targetValue).coerceIn(0f, 1f)
    
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Completed challenges are drawn in grey with a strikethrough, and unfinished ones in
            // white.
            Text(
                text = challenge.description,
                color = if (challenge.isCompleted) Color.Gray else Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textDecoration = if (challenge.isCompleted) TextDecoration.LineThrough else null
            )
            
            // The gem reward is shown only while the challenge is unfinished. Once completed it is
            // replaced by a green DONE tag.
            if (challenge.isCompleted) {
                Text(
                    text = "DONE",
                    color = Color(0xFF8DFF8A),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
            } else {
                Text(
                    text = "${challenge.gemReward} G",
                    color = Color(0xFFFFD700),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
        
        Spacer(modifier = Modifier.height(4.dp))
        
        // Mini Progress Bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.1f), MaterialTheme.shapes.extraSmall)
        ) {
            // The fill width comes from the clamped progress, while its colour comes from
            // isCompleted. A completed challenge turns green at whatever fraction its values give,
            // because the two are read from separate fields.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(progress)
                    .background(
                        if (challenge.isCompleted) Color(0xFF8DFF8A) else themeColor.copy(alpha = 0.8f),
                        MaterialTheme.shapes.extraSmall
                    )
            )
        }
    }
}
