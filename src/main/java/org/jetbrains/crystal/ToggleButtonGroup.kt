/*
 * Emits one button per item and marks the one whose value equals selected. A click passes that
 * item's value to onChange, and buttons are shaped and overlapped so their borders join.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

@Composable
fun <T> ToggleButtonGroup(
    enabled: Boolean = true,
    values: List<ToggleButtonItem<T>>,
    selected: T,
    onChange: (T) -> Unit,
) {
    values.forEachIndexed { index, value ->
        val shape = when (index) {
            // Only the outer corners of the first and last buttons stay rounded. With a single
            // item, index 0 matches first, so its end corners are square.
            0 -> MaterialTheme.shapes.small.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
            values.size - 1 -> MaterialTheme.shapes.small.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
            else -> RoundedCornerShape(0.dp)
        }

        val selected = selected == value.value
        // Each button shifts left by index border widths, so index 2 moves two widths and adjacent
        // borders overlap. The selected button gets a higher zIndex to draw its border on top.
        Button(
            value.text,
            Modifier.offset(x = ButtonDefaults.OutlinedBorderSize * -index, y = 0.dp).zIndex(if (selected) 1f else 0f),
            enabled,
            selected,
            shape = shape
        ) { onChange(value.value) }
    }
}
