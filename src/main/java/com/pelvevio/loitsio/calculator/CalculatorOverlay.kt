/*
 * Draws a fixed-size calculator panel over background artwork, with a close button, a display that
 * copies its text to the clipboard on tap, and a five-row keypad. Every keypad key is a
 * RuneButton, which shows a pressed look and fires a haptic pulse on touch-down, then runs its
 * action only when the finger lifts; DigitButton only forwards a digit character to it. The view
 * model does the arithmetic and exposes a state whose display and error fields set the shown text,
 * its color and the clear-key label. The only local state is the per-button pressed flags and a
 * short-lived flag for the COPIED overlay.
 */
package com.pelvevio.loitsio.calculator

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.R
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.ui.components.rememberHapticTrigger
import com.pelvevio.loitsio.viewmodel.MainState
import kotlinx.coroutines.delay

/**
 * Recomposes on every emission of viewModel.state. onClose is called only after a full press and
 * release on the close icon, never on touch-down alone.
 */
@Composable
fun CalculatorOverlay(
    viewModel: CalculatorViewModel,
    mainState: MainState,
    onClose: () -> Unit
) {
    // Delegated through State, so reads of state in the gesture lambdas below get the value
    // current at tap time, not the value from the composition that created the lambda.
    val state by viewModel.state.collectAsState()
    val clipboardManager = LocalClipboardManager.current
    // The returned function takes a Long; below it gets 25 for ordinary keys and the close icon,
    // 40 for equals and 50 for a successful copy.
    val triggerHaptic = rememberHapticTrigger(mainState, HapticType.UI)
    
    // Set by a display tap and cleared by the effect below; while it is true, the COPIED overlay
    // covers the display text.
    var copiedVisible by remember { mutableStateOf(false) }

    // Clear the indicator after 1.5 seconds
    LaunchedEffect(copiedVisible) {
        // The effect also runs on first composition and whenever the flag turns false, so this
        // check keeps those runs from doing anything. A second tap while the flag is already true
        // leaves the key unchanged, so the running 1500 ms timer is not restarted.
        if (copiedVisible) {
            delay(1500)
            copiedVisible = false
        }
    }

    // Fixed 260 by 360 dp panel; background and border both use the 12 dp corner shape so their
    // edges line up.
    Box(
        modifier = Modifier
            .width(260.dp)
            .height(360.dp)
            .background(Color.Black.copy(alpha = 0.9f), RoundedCornerShape(12.dp))
            .border(2.dp, Color(0xFF4A4A4A), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // Artwork background
        Image(
            painter = painterResource(R.drawable.calculator_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )

        // The 16 dp padding insets the header, display and keypad from the artwork edge.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header with close button
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Swaps the close icon between its normal and pressed drawables for the length of
                // a press.
                val isPressed = remember { mutableStateOf(false) }
                val closeIcon = if (isPressed.value) R.drawable.task_idol_button_close_pressed else R.drawable.task_idol_button_close

                Image(
                    painter = painterResource(closeIcon),
                    contentDescription = "Close calculator",
                    modifier = Modifier
                        .size(40.dp)
                        .pointerInput(Unit) {
                            // Haptic and the pressed icon start on touch-down. awaitRelease
                            // returns only on lift; if the gesture is cancelled it throws instead,
                            // which skips onClose, while finally still resets the icon.
                            detectTapGestures(
                                onPress = {
                                    isPressed.value = true
                                    triggerHaptic(25)
                                    try {
                                        awaitRelease()
                                        onClose()
                                    } finally {
                                        isPressed.value = false
                                    }
                                }
                            )
                        }
                )
            }

            Spacer(modifier = Modifier.height(8.dp))

            // Display Panel
            val displayText = state.display
            // Chosen by string length, so a minus sign and decimal point count too; for example
            // "-12.345" has 7 characters and gets 18 sp, and a 13-character value drops to 10 sp.
            val fontSize = when {
                displayText.length <= 6 -> 24.sp
                displayText.length <= 9 -> 18.sp
                displayText.length <= 12 -> 14.sp
                else -> 10.sp
            }
            
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    .border(1.dp, Color(0xFF00E5FF).copy(alpha = 0.3f), RoundedCornerShape(4.dp))
                    .padding(horizontal = 12.dp)
                    .pointerInput(Unit) {
                        // pointerInput keyed on Unit keeps one gesture handler for the life of
                        // this box; it still sees fresh values because state is read through its
                        // delegate.
                        detectTapGestures(
                            onTap = {
                                if (state.error == null) {
                                    // Nothing is copied while an error is set, so error text never
                                    // reaches the clipboard.
                                    clipboardManager.setText(AnnotatedString(state.display))
                                    triggerHaptic(50)
                                    // Turning the flag on starts the LaunchedEffect timer above.
                                    copiedVisible = true
                                }
                            }
                        )
                    },
                contentAlignment = Alignment.CenterEnd
            ) {
                // Red while the state carries an error, cyan otherwise; maxLines 1 keeps long
                // values on one line and relies on the size tiers above to make them fit.
                Text(
                    text = displayText,
                    color = if (state.error != null) Color(0xFFFF5252) else Color(0xFF00E5FF),
                    fontSize = fontSize,
                    fontFamily = FontFamily(Font(R.font.press_start_2p_regular)),
                    textAlign = TextAlign.End,
                    maxLines = 1
                )

                // Copied Indicator overlay
                if (copiedVisible) {
                    // Declared after the text inside the same Box, so it draws on top of it and
                    // dims it.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black.copy(alpha = 0.7f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "COPIED",
                            color = Color(0xFF8DFF8A),
                            fontSize = 12.sp,
                            fontFamily = FontFamily(Font(R.font.press_start_2p_regular))
                        )
                    }
                }
            }
            
            Spacer(modifier = Modifier.height(16.dp))

            // Keypad Grid
            val buttonModifier = Modifier
                .weight(1f)
                .aspectRatio(1.2f, matchHeightConstraintsFirst = false)
                .padding(2.dp)

            // Row 1: Top functional controls
            val clearLabel = if (state.display != "0" && state.isEnteringNumber) "C" else "AC"
            
            // The first key reads "C" only while a number is being entered and the display is not
            // "0", otherwise "AC"; both labels call the same onClear, leaving any difference in
            // behavior to the view model. Each key in these rows shares buttonModifier: weight 1
            // splits the row into four equal columns, and aspect ratio 1.2 makes each key 1.2
            // times as wide as it is tall.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                RuneButton(
                    text = clearLabel, 
                    onClick = { viewModel.onClear() }, 
                    modifier = buttonModifier, 
                    color = Color(0xFFFF5252), 
                    triggerHaptic = triggerHaptic
                )
                RuneButton(
                    text = "±", 
                    onClick = { viewModel.onSignToggle() }, 
                    modifier = buttonModifier, 
                    triggerHaptic = triggerHaptic
                )
                RuneButton(
                    text = "⌫", 
                    onClick = { viewModel.onBackspace() }, 
                    modifier = buttonModifier, 
                    triggerHaptic = triggerHaptic
                )
                RuneButton(
                    text = "÷", 
                    onClick = { viewModel.onOperation(CalculatorOperation.DIVIDE) }, 
                    modifier = buttonModifier, 
                    color = Color(0xFFE040FB), 
                    triggerHaptic = triggerHaptic
                )
            }

            // Row 2: 789×
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                DigitButton("7", viewModel, buttonModifier, triggerHaptic)
                DigitButton("8", viewModel, buttonModifier, triggerHaptic)
                DigitButton("9", viewModel, buttonModifier, triggerHaptic)
                RuneButton("×", { viewModel.onOperation(CalculatorOperation.MULTIPLY) }, buttonModifier, color = Color(0xFFE040FB), triggerHaptic = triggerHaptic)
            }

            // Row 3: 456−
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                DigitButton("4", viewModel, buttonModifier, triggerHaptic)
                DigitButton("5", viewModel, buttonModifier, triggerHaptic)
                DigitButton("6", viewModel, buttonModifier, triggerHaptic)
                RuneButton("−", { viewModel.onOperation(CalculatorOperation.SUBTRACT) }, buttonModifier, color = Color(0xFFE040FB), triggerHaptic = triggerHaptic)
            }

            // Row 4: 123+
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                DigitButton("1", viewModel, buttonModifier, triggerHaptic)
                DigitButton("2", viewModel, buttonModifier, triggerHaptic)
                DigitButton("3", viewModel, buttonModifier, triggerHaptic)
                RuneButton("+", { viewModel.onOperation(CalculatorOperation.ADD) }, buttonModifier, color = Color(0xFFE040FB), triggerHaptic = triggerHaptic)
            }

            // Row 5: 0.=
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Weight 2 and ratio 2.4 make zero twice as wide as one key but the same height,
                // so this row still totals four units (2 + 1 + 1) and lines up with the rows
                // above.
                DigitButton("0", viewModel, Modifier.weight(2f).aspectRatio(2.4f, false).padding(2.dp), triggerHaptic)
                RuneButton(".", { viewModel.onDecimal() }, buttonModifier, triggerHaptic = triggerHaptic)
                // Uses a haptic value of 40 instead of the default 25.
                RuneButton(
                    text = "=", 
                    onClick = { viewModel.onEquals() }, 
                    modifier = buttonModifier, 
                    color = Color(0xFF8DFF8A), 
                    triggerHaptic = triggerHaptic, 
                    hapticDuration = 40
                )
            }
        }
    }
}

/**
 * Renders only an empty theme; the overlay itself is not drawn here, since it needs a view model
 * and main state.
 */
@Preview
@Composable
fun CalculatorOverlayPreview() {
    MaterialTheme {
    }
}

/**
 * Passes only the first character of digit to onDigit, so digit must be non-empty; every call
 * above passes a single character.
 */
@Composable
fun DigitButton(digit: String, viewModel: CalculatorViewModel, modifier: Modifier, triggerHaptic: (Long) -> Unit) {
    RuneButton(digit, { viewModel.onDigit(digit[0]) }, modifier, triggerHaptic = triggerHaptic)
}

/**
 * Shared keypad key. The pressed flag changes the fill, border and text color together, and the
 * action runs on release, not on touch-down.
 */
@Composable
fun RuneButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    triggerHaptic: (Long) -> Unit,
    hapticDuration: Long = 25
) {
    // Remembered per key, so pressing one key never highlights another.
    val isPressed = remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .pointerInput(Unit) {
                // Same press flow as the close icon: haptic on touch-down, onClick only after a
                // normal release, and the highlight cleared in finally, even when the press is
                // cancelled.
                detectTapGestures(
                    onPress = {
                        isPressed.value = true
                        triggerHaptic(hapticDuration)
                        try {
                            awaitRelease()
                            onClick()
                        } finally {
                            isPressed.value = false
                        }
                    }
                )
            }
            .background(if (isPressed.value) Color.White.copy(alpha = 0.2f) else Color.Transparent, RoundedCornerShape(4.dp))
            .border(1.dp, if (isPressed.value) Color.White else Color(0xFF4A4A4A), RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Text turns white while pressed, overriding the key's accent color; after release it goes
        // back to that color.
        Text(
            text = text,
            color = if (isPressed.value) Color.White else color,
            fontSize = 18.sp,
            fontFamily = FontFamily(Font(R.font.press_start_2p_regular))
        )
    }
}
