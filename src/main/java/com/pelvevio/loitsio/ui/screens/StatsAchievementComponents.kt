/*
 * Renders a stats-screen card that lists achievements grouped by path, with an unlocked-of-total
 * counter in the header. AchievementSection groups and orders the list and passes each achievement
 * to AchievementRow. AchievementRow picks the tint, texts and progress bar from the unlocked and
 * secret flags. A secret achievement that is still locked is masked: its title, description,
 * reward line and progress numbers are replaced, and its bar stays empty. Neither function holds
 * state, so the output depends only on the list passed in.
 */
package com.pelvevio.loitsio.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevio.loitsio.domain.achievement.Achievement
import com.pelvevio.loitsio.ui.components.DirectionalShadow

@Composable
fun AchievementSection(achievements: List<Achievement>) {
    // Counter for the header, e.g. 3 unlocked out of 8 achievements shows "3/8".
    val unlockedCount = achievements.count { it.unlocked }
    DirectionalShadow(
        shadowColor = Color.Black.copy(alpha = 0.55f)
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = Color.Black.copy(alpha = 0.72f)
        ) {
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("ACHIEVEMENTS", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text("$unlockedCount/${achievements.size}", color = Color(0xFFFFD700), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
                // groupBy keeps groups in the order each path first appears in the list, so
                // section order follows the caller's list rather than any sort.
                achievements.groupBy { it.path }.forEach { (path, pathAchievements) ->
                    Text(
                        text = path.name.uppercase(),
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // false sorts before true, so unlocked achievements (where !unlocked is false)
                    // come first and locked ones follow, each run ordered by id.
                    val sortedPathAchievements = pathAchievements.sortedWith(compareBy({ !it.unlocked }, { it.id }))
                    sortedPathAchievements.forEach { achievement ->
                        AchievementRow(achievement)
                    }
                }
            }
        }
    }
}

@Composable
private fun AchievementRow(achievement: Achievement) {
    // The highlight color marks unlocked rows, and locked rows get a dim white; the title, status
    // text and bar all reuse this tint.
    val tint = if (achievement.unlocked) Color(0xFFFFD700) else Color.White.copy(alpha = 0.38f)
    // Fraction for the bar, e.g. progress 3 of target 10 gives 0.3.
    val progress = achievement.progress.toFloat() / achievement.target.toFloat()
    // Drives every masking branch below, which swaps real content for placeholders.
    val isSecretAndLocked = achievement.isSecret && !achievement.unlocked

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) makes the text column take the width left after the status text on the
            // right is measured.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    if (isSecretAndLocked) "???" else achievement.title,
                    color = tint,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                if (isSecretAndLocked) {
                    Text(
                        "SECRET",
                        modifier = Modifier.padding(top = 1.dp),
                        color = Color(0xFFFFD700).copy(alpha = 0.68f),
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Text(
                    if (isSecretAndLocked) "Keep playing to discover this secret achievement." else achievement.description,
                    color = Color.White.copy(alpha = if (achievement.unlocked) 0.72f else 0.45f),
                    fontSize = 10.sp
                )
                // Reward labels appear only for locked achievements that are not secret, and each
                // label shows only when its reward is above zero. A row with neither reward gets
                // an empty Row with just its top padding.
                if (!achievement.unlocked && !isSecretAndLocked) {
                    Row(modifier = Modifier.padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (achievement.xpReward > 0) {
                            Text("+${achievement.xpReward} XP", color = Color.Cyan.copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                        if (achievement.gemsReward > 0) {
                            Text("+${achievement.gemsReward} GEMS", color = Color(0xFFFFD700).copy(alpha = 0.7f), fontSize = 9.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            // Status reads DONE when unlocked, "? / ?" when secret and locked, and otherwise the
            // raw counts, such as "3/10".
            Text(
                if (achievement.unlocked) "DONE" else if (isSecretAndLocked) "? / ?" else "${achievement.progress}/${achievement.target}",
                color = tint,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // Secret locked rows get an empty bar so the real fraction is not revealed.
        LinearProgressIndicator(
            progress = { if (isSecretAndLocked) 0f else progress },
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp),
            color = tint,
            trackColor = Color.White.copy(alpha = 0.1f),
            strokeCap = StrokeCap.Round
        )
    }
}
