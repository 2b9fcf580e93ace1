/*
 * Renders a labelled on/off preference row: a toggle beside a label, with an optional description
 * under it. The string-based overload wraps its text and description in Text composables and
 * delegates to the slot-based overload, which lays everything out inside Field. The value is never
 * stored here: the caller owns it, and both the toggle and the label report the flipped value
 * through onChange.
 */
package com.jetbrains.toolbox.ui.components.form

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.Toggle
import org.jetbrains.crystal.decorations.AlignableByBaseline
import org.jetbrains.crystal.geometry.unit

@Composable
fun BooleanPreference(
    text: String,
    description: String? = null,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
) {
    // This overload does not pass enabled, so the row is always interactive.
    BooleanPreference(
        value,
        onChange = onChange,
        modifier = modifier,
        toggleModifier = toggleModifier,
        paddings = paddings,
        label = {
            Text(
                text = text,
                modifier = it,
            )
        },
        description = description?.let { d ->
            {
                // The lambda exists only when description is non-null, so a null description
                // string gives Field no description slot at all.
                Text(
                    text = d,
                )
            }
        },
    )
}

@Composable
fun BooleanPreference(
    value: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: @Composable ((Modifier) -> Unit),
    description: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // Remembered so the label's clickable keeps the same interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Field(
        modifier = modifier,
        paddings = paddings,
        description = if (description != null) {
            {
                // Indents the description by 4.unit and lays its content out top to start.
                Column(
                    modifier = Modifier.padding(start = 4.unit),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    description()
                }
            }
        } else {
            // With no description, Field gets null.
            null
        },
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // When enabled, clicking the label flips the value as well
            val labelModifier = (
                if (enabled) {
                    // Keyed on value, so the click always sends the negation of the current value,
                    // e.g. true gives onChange(false); a lambda that captured an old value would
                    // keep sending the same result.
                    val onClick = remember(onChange, value) { { onChange(!value) } }
                    // With indication null, a label click shows no ripple; only the hand cursor
                    // marks it as clickable.
                    Modifier.clickable(
                        interactionSource = interactionSource,
                        indication = null,
                        onClick = onClick,
                    ).pointerHoverIcon(icon = PointerIcon.Hand)
                } else Modifier
            ).alignByBaseline()
            // Pairs with alignByBaseline on the label so the toggle and the label text share a
            // baseline inside the top-aligned Row.
            AlignableByBaseline {
                Toggle(
                    value = value,
                    onChange = onChange,
                    modifier = toggleModifier,
                    enabled = enabled,
                )
            }
            // Keeps a 1.unit gap between the toggle and the label.
            Spacer(Modifier.width(1.unit))
            label(labelModifier)
        }
    }
}
