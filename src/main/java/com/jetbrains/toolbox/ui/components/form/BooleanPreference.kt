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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.alignedByBaseline

/**
 * A composable component that displays a label and a toggle switch for controlling a boolean setting.
 *
 * @param text The label text for the preference
 * @param description Optional description text displayed below the label
 * @param value The current value of the preference
 * @param onChange Callback invoked when the user toggles the switch
 * @param modifier Modifier applied to the component
 * @param toggleModifier Modifier applied specifically to the toggle switch
 * @param paddings Padding values for the field
 */
@Composable
public fun BooleanPreference(
    text: String,
    description: String? = null,
    value: Boolean,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
) {
    // The label lambda forwards the modifier to Text, so the click and baseline modifiers land on
    // the text itself.
    BooleanPreference(
        label = { Text(text, modifier = it) },
        description = if (description != null) {
            { Text(description) }
        } else {
            // A null here makes description?.let below yield null, so Field gets no description
            // slot.
            null
        },
        value = value,
        onChange = onChange,
        modifier = modifier,
        toggleModifier = toggleModifier,
        paddings = paddings,
    )
}

/**
 * A composable component that displays a label and a toggle switch for controlling a boolean setting.
 * Allows for a customizable label and description.
 *
 * @param label The label for the preference, which can be a composable function
 * @param description Optional description text displayed below the label, which can be a composable function
 * @param value The current value of the preference
 * @param enabled Whether the toggle is interactive
 * @param onChange Callback invoked when the user toggles the switch
 * @param modifier Modifier applied to the component
 * @param toggleModifier Modifier applied specifically to the toggle switch
 * @param paddings Padding values for the field
 */
@Composable
public fun BooleanPreference(
    value: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    toggleModifier: Modifier = Modifier,
    paddings: PaddingValues = DefaultFieldPaddings,
    label: @Composable (Modifier) -> Unit,
    description: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // Remembered so the label's clickable keeps one interaction source across recompositions; with
    // indication = null, clicking the label shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Field(
        modifier = modifier,
        paddings = paddings,
        description = description?.let {
            {
                // The description is indented by 4.unit.
                Column(
                    modifier = Modifier.padding(start = 4.unit),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = it,
                )
            }
        },
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The baseline modifier applies in both branches, so a disabled label still lines up
            // with the toggle inside alignedByBaseline.
            val labelModifier = if (enabled) {
                // Keyed on value as well as onChange, so after a flip the lambda is rebuilt and
                // the next click sends the new opposite rather than a stale !value.
                val onClick = remember(onChange, value) {
                    { onChange(!value) }
                }
                Modifier
                    .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
                    .pointerHoverIcon(PointerIcon.Hand)
            } else {
                // When disabled, the label gets no click handler or hand cursor, and the toggle
                // itself is also passed enabled = false.
                Modifier
            }.alignByBaseline()
            alignedByBaseline {
                Toggle(
                    checked = value,
                    onCheckedChange = onChange,
                    modifier = toggleModifier,
                    enabled = enabled,
                )
            }
            Spacer(Modifier.width(1.unit))
            label(labelModifier)
        }
    }
}
