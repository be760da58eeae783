/*
 * Draws one task as a card that can be swiped right to complete it, tapped to open details or
 * toggle selection, and decorated by the task's reward, priority, urgency and chaos level. A
 * single drag offset, written by the gesture handler and read by an animated horizontal offset,
 * moves the card. The layout callback records the card's window centre and size, which the
 * drag-end check and onComplete then read. Each gesture and tap fires a haptic gated by the
 * settings in MainState, plus a named sound through onSoundEffect. Infinite transitions drive the
 * pulse, shimmer, border glow and sparkles, and a producer coroutine drives the chaos jitter.
 */
package com.pelvevio.loitsio.ui.components

import android.content.Context
import android.media.AudioAttributes
import android.os.Build
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material.icons.filled.CheckBoxOutlineBlank
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.domain.model.RewardPhase
import com.pelvevio.loitsio.domain.model.Task
import com.pelvevio.loitsio.viewmodel.DueUrgency
import com.pelvevio.loitsio.viewmodel.MainState
import com.pelvevio.loitsio.viewmodel.TaskListItem
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.time.Duration.Companion.milliseconds

/**
 * Fraction of the card's measured width that a rightward drag must reach for release to count as
 * completion.
 */
private const val SWIPE_COMPLETE_THRESHOLD = 0.45f

@Composable
fun TaskItem(
    item: TaskListItem,
    onComplete: (Offset) -> Unit,
    animationsEnabled: Boolean,
    glowIntensity: Float,
    state: MainState,
    titleTextSize: Int,
    xpTextSize: Int,
    dueTextSize: Int,
    modifier: Modifier = Modifier,
    chaos: Float = 0f,
    isChaosVisualsEnabled: Boolean = false,
    onShowDetail: (String) -> Unit = {},
    isSelectionMode: Boolean = false,
    isSelected: Boolean = false,
    onToggleSelect: () -> Unit = {},
    onSoundEffect: (String) -> Unit = {}
) {
    // The vibrator is fetched once per composition entry and reused by every haptic this card
    // fires.
    val context = LocalContext.current
    val vibrator = remember {
        // From Android S the default vibrator comes from VibratorManager; older releases fall back
        // to the deprecated VIBRATOR_SERVICE lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    // Keyed on state, so a new MainState rebuilds the lambda and it always reads the current
    // haptic settings rather than ones captured earlier.
    val triggerHaptic = remember(state, vibrator) {
        { duration: Long, type: HapticType ->
            val typeEnabled = state.isVibrationEnabled && when (type) {
                HapticType.Navigation -> state.isHapticNavigationEnabled
                HapticType.Tasks -> state.isHapticTasksEnabled
                HapticType.UI -> state.isHapticUIEnabled
                HapticType.Celebrations -> state.isHapticCelebrationsEnabled
            }
            if (typeEnabled) {
                // Duration scales by the intensity setting: 30 ms at intensity 0.5 gives 15 ms.
                // Intensity 0 would give 0, which is lifted to 1 ms because createOneShot rejects
                // a non-positive duration.
                val adjustedDuration = (duration * state.hapticIntensity).toLong().coerceAtLeast(1L)
                val effect = VibrationEffect.createOneShot(adjustedDuration, VibrationEffect.DEFAULT_AMPLITUDE)
                // From Tiramisu the VibrationAttributes overload is used; earlier releases pass
                // AudioAttributes. Both tag the vibration with the alarm usage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val attrs = VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_ALARM).build()
                    vibrator.vibrate(effect, attrs)
                } else {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
                }
            }
            // Makes the lambda's result Unit explicitly, so triggerHaptic has the type (Long,
            // HapticType) -> Unit whichever branch ran.
            Unit
        }
    }

    val task = item.task
    // These three holders are shared between the layout callback, which writes position and size,
    // and the drag handler, which reads them and writes the offset. remember keeps them across
    // recompositions.
    val cardPosition = remember { mutableStateOf(Offset.Zero) }
    val cardSize = remember { mutableStateOf(Size.Zero) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Follows dragOffset over 160 ms, so the reset to 0 after a release slides the card back
    // instead of snapping it.
    val animatedOffsetX by animateFloatAsState(
        targetValue = dragOffset.floatValue,
        animationSpec = tween(durationMillis = 160),
        label = "swipeOffset"
    )

    // Glow alpha grows with the reward and is kept between 0.05 and 0.4. For example, 120 XP at
    // intensity 1 gives 0.2, while 300 XP gives 0.5, which is capped to 0.4. Intensity above 2 is
    // treated as 2.
    val safeIntensity = glowIntensity.coerceIn(0f, 2f)
    val glowAlpha = (item.rewardXp / 600f * safeIntensity).coerceIn(0.05f, 0.4f)
    // The same colour tints the shadow, the border glow and the XP text.
    val priorityColor = when (task.priority) {
        1 -> Color(0xFF00BFFF)
        2 -> Color(0xFF9B59FF)
        else -> Color(0xFFFFD700)
    }

    // Animations
    val infiniteTransition = rememberInfiniteTransition(label = "taskAnimations")

    // Oscillates between 0.98 and 1.02, taking 800 ms each way, and is applied only to urgent
    // cards while animations are on.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 0.98f,
        targetValue = 1.02f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse
        ),
        label = "scale"
    )

    // Sweeps from -500 to 1500 px over 3 s, then jumps back to the start, moving the bright band
    // diagonally across the card.
    val shimmerTranslateAnim by infiniteTransition.animateFloat(
        initialValue = -500f,
        targetValue = 1500f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer"
    )

    // The middle stop peaks at 0.25 alpha when glowAlpha is 0.4 (2.5 × 0.4 = 1, × 0.25). At
    // glowAlpha 0.2 it gives 0.125. The band spans 400 px on each axis from the animated start.
    val shimmerBrush = Brush.linearGradient(
        colors = listOf(
            Color.White.copy(alpha = 0f),
            Color.White.copy(alpha = (2.5f * glowAlpha).coerceAtMost(1f) * 0.25f),
            Color.White.copy(alpha = 0f)
        ),
        start = Offset(shimmerTranslateAnim, shimmerTranslateAnim),
        end = Offset(shimmerTranslateAnim + 400f, shimmerTranslateAnim + 400f)
    )

    // Moves the priority colour between 0.3 and 0.7 alpha, taking 1 s each way. It is only visible
    // on bordered cards while animations are on.
    val borderGlowColor by infiniteTransition.animateColor(
        initialValue = priorityColor.copy(alpha = 0.3f),
        targetValue = priorityColor.copy(alpha = 0.7f),
        animationSpec = infiniteRepeatable(
            animation = tween(1000),
            repeatMode = RepeatMode.Reverse
        ),
        label = "borderGlow"
    )

    // Chaos Visual States
    val chaosTitleJitter by produceState(initialValue = Offset.Zero, key1 = chaos, key2 = isChaosVisualsEnabled) {
        // The loop ends only when the producer is cancelled, by a chaos or visuals-setting change
        // or by leaving composition.
        while(true) {
            // Above chaos 0.7, with chaos visuals on, each 80 ms tick has a 1 in 5 chance to shift
            // the title row by a whole number of pixels from -3 to 3, since nextInt's upper bound
            // is exclusive. Otherwise the row sits at zero.
            value = if (isChaosVisualsEnabled && chaos > 0.7f && kotlin.random.Random.nextFloat() < 0.2f) {
                Offset(kotlin.random.Random.nextInt(-3, 4).toFloat(), 0f)
            } else Offset.Zero
            kotlinx.coroutines.delay(80.milliseconds)
        }
    }

    // The swipe offset, pulse scale and position tracking sit on the outer modifier, so the shadow
    // wrapper receives them along with the card.
    val cardModifier = modifier
        .padding(4.dp)
        .offset { IntOffset(animatedOffsetX.roundToInt(), 0) }
        .scale(
            if (animationsEnabled && item.isUrgent) {
                pulseScale
            } else {
                1f
            }
        )
        .onGloballyPositioned { coordinates ->
            val pos = coordinates.positionInWindow()
            // Stores the card's centre in window coordinates. A card at (16, 200) that measures
            // 400 × 120 gives (216, 260), and that point is what onComplete receives.
            cardPosition.value = pos + Offset(coordinates.size.width / 2f, coordinates.size.height / 2f)
            cardSize.value = Size(coordinates.size.width.toFloat(), coordinates.size.height.toFloat())
        }

    // Selection overrides the priority glow with a fixed translucent green.
    val shadowColor = if (isSelected) {
        Color(0xFF00C853).copy(alpha = 0.28f)
    } else {
        priorityColor.copy(alpha = glowAlpha)
    }

    // The handler is rebuilt when its captured values change. The pointerInput keys below restart
    // the detector, so it never runs with old haptic settings.
    val onTaskPointerInput = remember(triggerHaptic, onComplete, onSoundEffect) {
        // The detector runs inside the pointerInput block given below, and it restarts when that
        // block's keys change.
        PointerInputEventHandler {
            detectDragGestures(
                onDrag = { _, dragAmount ->
                    if (dragAmount.x > 0f) {
                        // Only rightward movement is added. A drag back to the left leaves the
                        // offset where it was, and the offset never drops below 0.
                        dragOffset.floatValue = (dragOffset.floatValue + dragAmount.x).coerceAtLeast(0f)
                    }
                },
                onDragStart = {
                    triggerHaptic(20L, HapticType.Tasks)
                    onSoundEffect("click")
                },
                onDragCancel = {
                    dragOffset.floatValue = 0f
                },
                onDragEnd = {
                    val threshold = cardSize.value.width * SWIPE_COMPLETE_THRESHOLD
                    if (dragOffset.floatValue >= threshold && cardSize.value.width > 0f) {
                        // Completes when the offset reaches 45% of the measured width: on a 400 px
                        // card that is 180 px. The width check stops a card that has not been laid
                        // out, whose threshold would be 0, from completing on any release. The
                        // offset then returns to 0 whether or not the swipe completed.
                        triggerHaptic(50L, HapticType.Tasks)
                        onSoundEffect("reward_pop")
                        onComplete(cardPosition.value)
                    }
                    dragOffset.floatValue = 0f
                }
            )
        }
    }

    // The shadow is drawn with a 7 dp blur, shifted 12 dp right and 4 dp up, in the colour chosen
    // above.
    DirectionalShadow(
        modifier = cardModifier,
        shadowColor = shadowColor,
        blurRadius = 7.dp,
        offsetX = 12.dp,
        offsetY = (-4).dp
    ) {
        // The border is 1.5 dp wide for cards over 200 XP or selected cards. With animations off
        // it stays transparent, so it takes up space but cannot be seen.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .border(
                    width = if (item.rewardXp > 200 || isSelected) 1.5f.dp else 0.dp,
                    color = if (animationsEnabled && (item.rewardXp > 200 || isSelected)) {
                        // Green selection takes precedence over the pulsing priority glow.
                        if (isSelected) Color(0xFF00C853) else borderGlowColor
                    } else {
                        Color.Transparent
                    },
                    shape = MaterialTheme.shapes.medium
                )
                .clickable {
                    // In selection mode a tap toggles selection and uses the Tasks haptic
                    // category. Otherwise a tap opens the detail view for task.id with the UI
                    // category.
                    if (isSelectionMode) {
                        triggerHaptic(30L, HapticType.Tasks)
                        onSoundEffect("click")
                        onToggleSelect()
                    } else {
                        triggerHaptic(30L, HapticType.UI)
                        onSoundEffect("click")
                        onShowDetail(task.id)
                    }
                }
                .pointerInput(task.id, state.isVibrationEnabled, state.hapticIntensity, block = onTaskPointerInput),
            colors = CardDefaults.cardColors(containerColor = Color.Black.copy(alpha = if (isSelected) 0.85f else 0.75f))
        ) {
            // The children are stacked in order, so the shimmer and sparkles are drawn behind the
            // text column.
            Box(modifier = Modifier.fillMaxWidth()) {
                // The shimmer appears above 150 XP, the border glow above 200, and the sparkles
                // above 250 XP or at priority 3.
                if (animationsEnabled && item.rewardXp > 150) {
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .background(shimmerBrush)
                    )
                }

                if (animationsEnabled && (item.rewardXp > 250 || task.priority == 3)) {
                    PixelSparkles(modifier = Modifier.matchParentSize())
                }

                Column(
                    modifier = Modifier
                        .padding(10.dp)
                        .fillMaxWidth()
                ) {
                    // The whole title row, icon and text together, shifts with the chaos jitter.
                    Row(
                        modifier = Modifier
                            .offset { IntOffset(chaosTitleJitter.x.roundToInt(), 0) },
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box {
                            // Above chaos 0.75 a cyan-tinted copy of the icon, drawn first and
                            // shifted 2 dp right, sits behind the real icon.
                            if (isChaosVisualsEnabled && chaos > 0.75f) {
                                Image(
                                    painter = painterResource(id = priorityIcon(task)),
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(34.dp)
                                        .offset { IntOffset(2.dp.roundToPx(), 0) },
                                    colorFilter = ColorFilter.tint(Color.Cyan.copy(alpha = 0.5f)),
                                    contentScale = ContentScale.Fit
                                )
                            }
                            Image(
                                painter = painterResource(id = priorityIcon(task)),
                                contentDescription = null,
                                modifier = Modifier.size(34.dp),
                                contentScale = ContentScale.Fit
                            )
                        }
                        Box(modifier = Modifier.padding(start = 8.dp)) {
                            // Above chaos 0.8 a half-transparent red copy of the title, shifted 2
                            // dp left, is drawn under the white title.
                            if (isChaosVisualsEnabled && chaos > 0.8f) {
                                Text(
                                    text = task.title,
                                    color = Color.Red.copy(alpha = 0.5f),
                                    fontSize = titleTextSize.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 2,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.offset { IntOffset((-2).dp.roundToPx(), 0) }
                                )
                            }
                            Text(
                                text = task.title,
                                color = Color.White,
                                fontSize = titleTextSize.sp,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    // The description is skipped when it is blank. Its size is 4 sp below the
                    // title with a floor of 8: a 14 sp title gives 10 sp, and a 10 sp title gives
                    // 8 sp. The 42 dp start padding equals the 34 dp icon plus the 8 dp gap, which
                    // lines the description up under the title text.
                    if (task.description.isNotBlank()) {
                        Text(
                            text = task.description,
                            color = Color.White.copy(alpha = 0.55f),
                            fontSize = (titleTextSize - 4).coerceAtLeast(8).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            modifier = Modifier.padding(start = 42.dp, top = 2.dp)
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Column {
                            // While the card is selected, the XP amount gives way to a small green
                            // swipe hint. The text is kept to one unwrapped line and clipped.
                            Text(
                                text = if (isSelected) "SWIPE TO COMPLETE >>>" else "+${item.rewardXp} XP",
                                color = if (isSelected) Color(0xFF00C853).copy(alpha = 0.9f) else priorityColor,
                                fontSize = if (isSelected) 7.sp else xpTextSize.sp,
                                softWrap = false,
                                overflow = TextOverflow.Clip,
                                maxLines = 1,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // Shows the reward phase label produced by label().
                            Text(
                                text = label(item.rewardPhase),
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 8.sp
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            if (isSelectionMode) {
                                // The checkbox toggles selection with the Tasks haptic and a click
                                // sound. Its icon and tint follow isSelected.
                                IconButton(
                                    onClick = {
                                        triggerHaptic(30L, HapticType.Tasks)
                                        onSoundEffect("click")
                                        onToggleSelect()
                                    },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(
                                        imageVector = if (isSelected) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = if (isSelected) Color(0xFF00C853) else Color.Gray
                                    )
                                }
                            } else {
                                IconButton(
                                    onClick = {
                                        triggerHaptic(30L, HapticType.Tasks)
                                        onSoundEffect("click")
                                        onToggleSelect()
                                    },
                                    modifier = Modifier.size(32.dp)
                                ) {
                                    Icon(
                                        imageVector = if (isSelected) Icons.Filled.CheckBox else Icons.Filled.CheckBoxOutlineBlank,
                                        contentDescription = null,
                                        modifier = Modifier.size(24.dp),
                                        tint = if (isSelected) Color(0xFF00C853) else Color.Gray
                                    )
                                }
                            }
                        }

                        // Each urgency level has its own fill and border colour. Only NONE uses a
                        // near-black fill, a light grey label and a faint cyan border; the other
                        // levels use white text.
                        val dueContainerColor = when (item.dueUrgency) {
                            DueUrgency.OVERDUE -> Color(0xFF6A1B9A).copy(alpha = 0.9f)
                            DueUrgency.RED -> Color(0xFFC62828).copy(alpha = 0.85f)
                            DueUrgency.YELLOW -> Color(0xFFF9A825).copy(alpha = 0.85f)
                            DueUrgency.GREEN -> Color(0xFF2E7D32).copy(alpha = 0.8f)
                            DueUrgency.NONE -> Color.Black.copy(alpha = 0.72f)
                        }
                        val dueContentColor = if (item.dueUrgency == DueUrgency.NONE) Color.LightGray else Color.White
                        val dueBorderColor = when (item.dueUrgency) {
                            DueUrgency.OVERDUE -> Color(0xFFCE93D8)
                            DueUrgency.RED -> Color(0xFFFF5252)
                            DueUrgency.YELLOW -> Color(0xFFFFD54F)
                            DueUrgency.GREEN -> Color(0xFF66BB6A)
                            DueUrgency.NONE -> Color.Cyan.copy(alpha = 0.35f)
                        }
                        // The due badge shows item.dueLabel as given, in the container and border
                        // colours chosen above.
                        Surface(
                            shape = MaterialTheme.shapes.small,
                            color = dueContainerColor,
                            contentColor = dueContentColor,
                            border = BorderStroke(1.dp, dueBorderColor)
                        ) {
                            Text(
                                text = item.dueLabel,
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                fontSize = dueTextSize.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

// Priority 1 is blue and 2 purple; every other value, 3 included, is gold, as in priorityColor.
private fun priorityIcon(task: Task): Int = when (task.priority) {
    1 -> R.drawable.icon_clipboard_blue
    2 -> R.drawable.icon_trophy_purple
    else -> R.drawable.icon_task_star_gold
}

// Names the reward phase that RewardEngine reads off the due date. A task without one is Neutral.
private fun label(phase: RewardPhase): String = when (phase) {
    RewardPhase.Neutral -> "Steady reward"
    RewardPhase.BuildUp -> "Building up"
    RewardPhase.Peak -> "Peak reward"
    RewardPhase.OverdueDrop -> "Overdue"
    RewardPhase.Recovery -> "Recovering"
    RewardPhase.Decay -> "Decaying"
}

/** Square white pixels at random spots of the card, each twinkling on its own phase. */
@Composable
private fun PixelSparkles(modifier: Modifier = Modifier, count: Int = 8) {
    // Without a key, remember creates the list once: the sparkle spots stay fixed across
    // recompositions, and a later change to count is ignored.
    val sparkles = remember { List(count) { Particle() } }
    // A single 0 to 1 ramp repeating every 1.2 s drives every sparkle; each one's delay shifts its
    // place in the cycle.
    val twinkle by rememberInfiniteTransition(label = "sparkles").animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "twinkle"
    )
    Canvas(modifier) {
        // Each sparkle is a 3 dp square, converted to pixels for the current density.
        val pixel = 3.dp.toPx()
        sparkles.forEach { s ->
            // A triangle wave over each sparkle's own phase: dark, bright, dark.
            val alpha = abs((twinkle + s.delay) % 1f * 2f - 1f)
            // Alpha peaks at 0.8. For example, twinkle 0.3 with delay 0.5 gives |0.8 × 2 − 1| =
            // 0.6, which draws at 0.48. The position maps a vector value of -1 to 1 onto 0 to
            // (size − pixel), so a value of 0 lands mid-card and 1 keeps the square just inside
            // the edge.
            drawRect(
                color = Color.White.copy(alpha = alpha * 0.8f),
                topLeft = Offset((s.vectorX + 1f) / 2f * (size.width - pixel), (s.vectorY + 1f) / 2f * (size.height - pixel)),
                size = Size(pixel, pixel)
            )
        }
    }
}
