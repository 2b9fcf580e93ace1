/*
 * Draws the drag handle used to reorder tools, sized to two layout units and showing a hand cursor
 * on hover.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.Drag as drag

class ToolDragIconContent(
    private val preActionModifier: Modifier,
) : (@Composable () -> Unit) {
    @Composable
    override fun invoke() {
        // The caller's preActionModifier starts the chain, ahead of the size and hover-icon
        // modifiers. The icon takes the theme's onSurface tint.
        Icon(
            Icon.drag, "Drag to reorder", preActionModifier
                .size(2.unit)
                .pointerHoverIcon(PointerIcon.Hand),
            MaterialTheme.colors.onSurface
        )
    }
}
