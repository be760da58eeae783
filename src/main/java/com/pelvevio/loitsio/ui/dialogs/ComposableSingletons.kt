/*
 * Holds prebuilt composable lambdas for a settings UI: minus and plus labels for stepper buttons,
 * two check icons, "None", "Change", "OK" and "Cancel" labels, and a preview that renders
 * AudioHapticSection. Each private field wraps its block once with composableLambdaInstance under
 * a fixed integer key and casts it to a plain function type. Blocks that receive a RowScope become
 * three-argument functions and the rest become two-argument ones. Internal getters expose the
 * fields under names built from each key, with an underscore in place of a minus sign. Callers can
 * therefore reuse one instance across compositions instead of allocating a new lambda each time.
 */
package com.pelvevio.loitsio.ui.dialogs

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevio.loitsio.ui.components.HapticType
import com.pelvevio.loitsio.viewmodel.AdventurerGender
import com.pelvevio.loitsio.viewmodel.MainState

/** Shared composable lambdas used by the settings sections. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SettingsSectionsKt` {
    /**
     * Row-scoped label for a decrement button, invoked with the RowScope, the current Composer and
     * an Int of change flags. The RowScope is ignored, and the suppressed unchecked cast turns the
     * wrapper into a plain function type.
     */
    private val SettingsSectionsKt_decreaseButtonLambda: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1478733704,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    modifier = Modifier.semantics {
                        // Screen readers announce this phrase instead of the bare "-" glyph, which
                        // on its own gives no hint of the button's purpose.
                        contentDescription = "Decrease value"
                    },
                    text = "-",
                    style = MaterialTheme.typography.titleMedium
                )
            }
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Mirrors the decrement label with "+" text and its own key, so the two button contents stay
     * distinct to the runtime.
     */
    private val SettingsSectionsKt_increaseButtonLambda: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = 1084577265,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text(
                    modifier = Modifier.semantics {
                        contentDescription = "Increase value"
                    },
                    text = "+",
                    style = MaterialTheme.typography.titleMedium
                )
            }
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Decorative check mark fixed at 12 dp with no content description, so accessibility services
     * skip it and any label must come from the surrounding control.
     */
    private val SettingsSectionsKt_checkIcon: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1470794623,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp)
                )
            }
        ) as (Composer, Int) -> Unit

    /**
     * Draws the same 12 dp check icon as the previous field but under a separate key, so each call
     * site gets its own instance.
     */
    private val SettingsSectionsKt_checkIconAlt: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1890454191,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp)
                )
            }
        ) as (Composer, Int) -> Unit

    /**
     * Placeholder text with no receiver, invoked with only a Composer and change flags.
     */
    private val SettingsSectionsKt_noneLambda: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1543712436,
            tracked = false,
            block = @Composable {
                Text("None")
            }
        ) as (Composer, Int) -> Unit

    /**
     * Small 11 sp "Change" label meant for a row-scoped slot such as button content.
     */
    private val SettingsSectionsKt_changeLambda: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -16927743,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text("Change", fontSize = 11.sp)
            }
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Row-scoped "OK" label for a confirm action.
     */
    private val SettingsSectionsKt_okLambda: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -787047863,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text("OK")
            }
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Row-scoped "Cancel" label for a dismiss action.
     */
    private val SettingsSectionsKt_cancelLambda: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -1680982774,
            tracked = false,
            block = @Composable { _: RowScope ->
                Text("Cancel")
            }
        ) as (RowScope, Composer, Int) -> Unit

    /**
     * Preview content that renders AudioHapticSection once with a freshly constructed MainState.
     */
    private val SettingsSectionsKt_previewLambda: (Composer, Int) -> Unit =
        composableLambdaInstance(
            key = -2044308879,
            tracked = false,
            block = @Composable {
                // Pads the preview by 16 dp and pins the section to the top-start corner so it is
                // not centred in the box.
                Box(
                    Modifier.padding(16.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Preview with default state and no-op callbacks
                    AudioHapticSection(
                        MainState(),
                        { _: Boolean -> },
                        { _: Boolean -> },
                        { _: Float -> },
                        { _: Boolean -> },
                        { _: Boolean -> },
                        { _: Boolean -> },
                        { _: Boolean -> },
                        { _: Boolean -> },
                        { _: Int -> },
                        { _: AdventurerGender -> },
                        { _: Int -> },
                        { _: Long, _: HapticType -> },
                        { _: String, _: Boolean -> }
                    )
                }
            }
        ) as (Composer, Int) -> Unit

    /**
     * Getter names encode the key's digits, with an underscore for a negative sign; here key
     * -1470794623 becomes lambda$_1470794623.
     */
    internal val `lambda$_1470794623`: (Composer, Int) -> Unit
        get() = SettingsSectionsKt_checkIcon

    internal val `lambda$_1890454191`: (Composer, Int) -> Unit
        get() = SettingsSectionsKt_checkIconAlt

    internal val `lambda$_1543712436`: (Composer, Int) -> Unit
        get() = SettingsSectionsKt_noneLambda

    internal val `lambda$_16927743`: (RowScope, Composer, Int) -> Unit
        get() = SettingsSectionsKt_changeLambda

    internal val `lambda$_787047863`: (RowScope, Composer, Int) -> Unit
        get() = SettingsSectionsKt_okLambda

    internal val `lambda$_1680982774`: (RowScope, Composer, Int) -> Unit
        get() = SettingsSectionsKt_cancelLambda

    internal val `lambda$_2044308879`: (Composer, Int) -> Unit
        get() = SettingsSectionsKt_previewLambda

    /**
     * Positive keys keep their digits unchanged, so 1478733704 maps to lambda$1478733704 and
     * exposes the decrement label.
     */
    internal val `lambda$1478733704`: (RowScope, Composer, Int) -> Unit
        get() = SettingsSectionsKt_decreaseButtonLambda

    internal val `lambda$1084577265`: (RowScope, Composer, Int) -> Unit
        get() = SettingsSectionsKt_increaseButtonLambda
}
