/*
 * Draws a check box row in which the whole row, not just the box, toggles the value. The row's
 * toggleable calls onCheckedChange with the new value. The inner material check box gets a null
 * callback so it never handles clicks itself, and it shares the row's interaction source, so its
 * pressed and hover visuals follow the pointer over the entire row. When disabled, the row lowers
 * content alpha to 0.5 and turns off both toggling and the hand cursor.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.CheckboxDefaults
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * A check box with an optional [label] (or [content]) beside it; a click anywhere on the row
 * toggles it. Disabled, the row is drawn at half alpha.
 */
@Composable
fun Checkbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    label: String? = null,
    content: (@Composable RowScope.() -> Unit)? = null,
) {
    // Remembered so the same source survives recomposition; the row emits interactions into it and
    // the box draws from it.
    val interactionSource = remember { MutableInteractionSource() }
    // When enabled, the inherited alpha is kept rather than forced to full.
    CompositionLocalProvider(LocalContentAlpha provides if (enabled) LocalContentAlpha.current else 0.5f) {
        // Items are spaced 1 unit apart; the row draws no indication of its own (indication =
        // null), leaving the visual feedback to the box through the shared source.
        SpacedRow(
            1.unit,
            modifier
                .toggleable(
                    value = checked,
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = onCheckedChange
                )
                .cursor(PointerIcon.Hand, enabled),
            Alignment.CenterVertically
        ) {
            // Fully qualified because this function's own name shadows the material component.
            androidx.compose.material.Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                interactionSource = interactionSource,
                colors = CheckboxDefaults.colors(
                    checkedColor = CrystalPalette.Blues.primaryAccent.current,
                    uncheckedColor = CrystalPalette.General.border.current,
                    checkmarkColor = CrystalPalette.Grays.white100,
                )
            )
            // Label and content may both be given; the label is drawn first.
            if (label != null) Text(label)
            // Content gets its own Row so that its children are also centred vertically.
            if (content != null) Row(verticalAlignment = Alignment.CenterVertically) { content() }
        }
    }
}
