/*
 * Emits one button per item and marks the item whose value equals selected. Clicks report that
 * item's value through onChange. Outer ends keep the theme's small rounded corners and inner edges
 * are square, forming one segmented control.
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
    selected: T,
    values: List<ToggleButtonItem<T>>,
    onChange: (T) -> Unit
) {
    values.forEachIndexed { i, value ->
        val shape = when (i) {
            0 -> MaterialTheme.shapes.small.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
            values.size - 1 -> MaterialTheme.shapes.small.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
            else -> RoundedCornerShape(0.dp)
        }

        val selectedButton = selected == value.value

        // Button i shifts left by i border widths. The selected button gets the higher zIndex, so
        // its border is drawn over the shared edges.
        Button(
            value.text,
            modifier = Modifier
                // Overlap neighbouring borders so adjacent buttons share a single outline
                .offset(x = ButtonDefaults.OutlinedBorderSize * -i, y = 0.dp)
                .zIndex(if (selectedButton) 1f else 0f),
            shape = shape,
            onClick = { onChange(value.value) },
            selected = selectedButton,
        )
    }
}
