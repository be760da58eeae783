/*
 * Draws the achievements as a horizontally scrolling skill tree, with one column for each path.
 * SkillTreeVisualizer goes through every AchievementPath entry and passes the full achievement
 * list to SkillPathColumn. That column keeps only its own path's achievements, picks the path's
 * color and stacks one SkillNode per achievement over a dashed connector. Each SkillNode holds its
 * own tooltip toggle. The unlocked flag decides the node's color, its glow and what the tooltip
 * shows.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.domain.achievement.Achievement
import com.pelvevio.loitsio.domain.achievement.AchievementPath
import com.pelvevio.loitsio.ui.components.DirectionalShadow

@Composable
fun SkillTreeVisualizer(achievements: List<Achievement>) {
    // entries keeps declaration order, so the columns follow the enum's order, and a path with no
    // achievements still gets a column with a header.
    val paths = AchievementPath.entries
    
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "SKILL TREE",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )
        
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            // Every column gets the whole list and filters it itself, so with four paths and 40
            // achievements each composition runs 160 path checks.
            items(paths) { path ->
                SkillPathColumn(path, achievements)
            }
        }
    }
}

@Composable
fun SkillPathColumn(path: AchievementPath, achievements: List<Achievement>) {
    // Each column shows only its own path's achievements.
    val pathAchievements = achievements.filter { it.path == path }
    // This when has no else branch, which is allowed because it covers each enum constant. Adding
    // an AchievementPath constant will stop it compiling until that constant is given a color.
    val pathColor = when(path) {
        AchievementPath.Consistency -> Color(0xFF8DFF8A)
        AchievementPath.Power -> Color(0xFFFF5A5A)
        AchievementPath.Focus -> Color(0xFF63D9FF)
        AchievementPath.Lore -> Color(0xFFE040FB)
    }
    
    // The fixed 100dp width keeps all columns the same size, and the header Surface fills that
    // width.
    Column(
        modifier = Modifier.width(100.dp),
        verticalArrangement = Arrangement.spacedBy(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Path Header
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.small,
            color = pathColor.copy(alpha = 0.15f),
            border = BorderStroke(1.dp, pathColor.copy(alpha = 0.5f))
        ) {
            Text(
                path.name.uppercase(),
                modifier = Modifier.padding(vertical = 4.dp),
                color = pathColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center
            )
        }
        
        // Children of a Box are drawn in order, so the connector Canvas sits behind the column of
        // nodes, and TopCenter lines it up with the node centers.
        Box(contentAlignment = Alignment.TopCenter) {
            // Vertical connection line
            if (pathAchievements.size > 1) {
                androidx.compose.foundation.Canvas(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(2.dp)
                ) {
                    // The line runs down the middle of the 2dp canvas. The dash intervals of 10 on
                    // and 10 off are raw pixels, while the stroke width is converted from dp.
                    drawLine(
                        color = pathColor.copy(alpha = 0.3f),
                        start = androidx.compose.ui.geometry.Offset(size.width / 2, 0f),
                        end = androidx.compose.ui.geometry.Offset(size.width / 2, size.height),
                        strokeWidth = 2.dp.toPx(),
                        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(floatArrayOf(10f, 10f))
                    )
                }
            }
            
            // This 32dp gap between nodes matches the outer column's spacing.
            Column(
                verticalArrangement = Arrangement.spacedBy(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                pathAchievements.forEach { achievement ->
                    SkillNode(achievement, pathColor)
                }
            }
        }
    }
}

@Composable
private fun SkillNode(achievement: Achievement, accentColor: Color) {
    // remember keys the toggle to this call's position in the forEach. If the filtered list
    // changes order, an open tooltip stays with the slot, not with the achievement.
    var showTooltip by remember { mutableStateOf(false) }
    val isUnlocked = achievement.unlocked
    
    // Locked nodes use a half-transparent gray for both the border and the letter, whatever the
    // path's color.
    val nodeColor = if (isUnlocked) accentColor else Color.Gray.copy(alpha = 0.5f)
    val glowColor = if (isUnlocked) accentColor.copy(alpha = 0.6f) else Color.Transparent
    
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // clip comes before background, border and clickable, so the fill, the ring, the click
        // area and everything drawn inside are held to the 48dp circle.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color.Black.copy(alpha = 0.8f))
                .border(2.dp, nodeColor, CircleShape)
                .clickable { showTooltip = !showTooltip },
            contentAlignment = Alignment.Center
        ) {
            if (isUnlocked) {
                androidx.compose.foundation.Canvas(modifier = Modifier.fillMaxSize()) {
                    // For a 48dp node the radius is 24dp + 4dp = 28dp, which is larger than the
                    // clipped circle, so the visible glow fills the whole node.
                    drawCircle(
                        color = glowColor,
                        radius = size.minDimension / 2 + 4.dp.toPx(),
                        alpha = 0.4f
                    )
                }
            }
            
            // First letter of the title as the node symbol
            Text(
                text = achievement.title.take(1).uppercase(),
                color = nodeColor,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The tooltip is part of the node's Column, so opening it makes that node taller and
        // pushes the later nodes in the column down instead of drawing over them.
        if (showTooltip) {
            DirectionalShadow(
                shadowColor = Color.Black
            ) {
                Surface(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .width(140.dp),
                    shape = MaterialTheme.shapes.extraSmall,
                    color = Color.DarkGray
                ) {
                    Column(
                        modifier = Modifier.padding(8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Both the title and the description are shown in full; only the node
                        // symbol is cut down to the title's first character.
                        Text(achievement.title, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        Text(achievement.description, color = Color.LightGray, fontSize = 8.sp, lineHeight = 10.sp)
                        // Locked achievements show their raw counters, for example progress 3 and
                        // target 10 give "Progress: 3/10" in the path's color.
                        if (!isUnlocked){
                            Text(
                                "Progress: ${achievement.progress}/${achievement.target}", 
                                modifier = Modifier.padding(top=4.dp),
                                color = accentColor, 
                                fontSize = 8.sp
                            )
                        } else {
                            // Unlocked achievements show a fixed green label instead of the
                            // counters, whatever the path's color.
                            Text("UNLOCKED", color = Color.Green, fontSize = 8.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top=4.dp))
                        }
                    }
                }
            }
        }
    }
}
