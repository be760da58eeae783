/*
 * Renders one focus run as a fixed-height, tappable dark card whose accent colour is picked from
 * the run type. That colour tints the name, border and shadow, and the shadow depth also rises
 * with the type. The top block shows the name and duration, and the bottom row shows the XP
 * reward. Only RAID and DEEP runs get an extra badge on the right of that row.
 */
package com.pelvevio.loitsio.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.model.FocusRun
import com.pelvevio.loitsio.domain.model.FocusRunType

/**
 * Holds no state of its own and reports taps only through onClick.
 */
@Composable
fun FocusRunCard(
    run: FocusRun,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Used as an expression with no else branch, so any FocusRunType value added later will not
    // compile until it gets a colour here.
    val glowColor = when (run.type) {
        FocusRunType.QUICK -> Color(0xFF4DDCFF) // Neon Blue
        FocusRunType.STANDARD -> Color(0xFF8DFF8A) // Neon Green
        FocusRunType.DEEP -> Color(0xFFFFD700) // Gold
        FocusRunType.RAID -> Color(0xFFFF4080) // Hot Pink
        FocusRunType.CUSTOM -> Color(0xFFB388FF) // Purple
    }

    // Color.copy replaces alpha rather than multiplying it, so this border colour is drawn at 0.5
    // alpha and the shadow colour below at 0.6.
    val borderColor = glowColor.copy(alpha = 0.7f)
    val shadowColor = glowColor.copy(alpha = 0.5f)

    // Translucent black, so whatever lies behind the card shows through faintly.
    val backgroundColor = Color.Black.copy(alpha = 0.8f)

    // Shadow, border and background come before padding in the chain, so they cover the full card.
    // Clickable comes after padding, so the tap target is the area inside the 16 dp inset.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(140.dp)
            .shadow(
                elevation = when (run.type) {
                    // Elevation rises RAID > DEEP > CUSTOM > STANDARD, and QUICK falls to the 8 dp
                    // default.
                    FocusRunType.RAID -> 24.dp
                    FocusRunType.DEEP -> 18.dp
                    FocusRunType.CUSTOM -> 15.dp
                    FocusRunType.STANDARD -> 12.dp
                    else -> 8.dp
                },
                spotColor = shadowColor.copy(alpha = 0.6f),
                shape = RoundedCornerShape(16.dp)
            )
            .border(
                width = 2.dp,
                color = borderColor.copy(alpha = 0.5f),
                shape = RoundedCornerShape(16.dp)
            )
            .background(
                color = backgroundColor,
                shape = RoundedCornerShape(16.dp)
            )
            .padding(16.dp)
            .clickable { onClick() },
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start
    ) {
        // Top: Name + Duration
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Name shares the type's accent colour.
            Text(
                text = run.name,
                color = glowColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            // Integer division drops partial minutes, so 90,000 ms shows as "1 min" and anything
            // under 60,000 ms shows as "0 min".
            Text(
                text = "${run.durationMillis / 60000} min",
                color = Color.Gray,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }

        // Bottom: XP + Special Badges
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Small caption sitting above the XP number.
                Text(
                    text = "XP",
                    color = Color.Gray,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
                // XP value keeps the neon blue for every run type, independent of glowColor.
                Text(
                    text = "${run.baseXpReward}",
                    color = Color(0xFF4DDCFF),
                    fontSize = 24.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }

            // Show special mode badge
            when (run.type) {
                // RAID gets a two-line badge, right-aligned against the XP column by the row's
                // SpaceBetween.
                FocusRunType.RAID -> {
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = "RAID",
                            color = Color(0xFFFF4080),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // Same pink as the RAID label, at 0.7 alpha, for a dimmer subtitle.
                        Text(
                            text = "MAX FOCUS",
                            color = Color(0xFFFF4080).copy(alpha = 0.7f),
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                // DEEP gets a single gold label, and every other type adds nothing, leaving the XP
                // column alone at the start.
                FocusRunType.DEEP -> {
                    Text(
                        text = "DEEP",
                        color = Color(0xFFFFD700).copy(alpha = 0.8f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                else -> { }
            }
        }
    }
}
