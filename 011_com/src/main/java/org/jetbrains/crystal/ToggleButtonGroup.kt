/*
 * Renders a segmented row of toggle buttons, one per item, and reports clicks through onChange
 * without holding any selection state itself. The button whose value equals selected is flagged as
 * selected. The first button keeps the theme's small shape on its left side only, the last keeps
 * it on its right side only, and middle buttons are square.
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
        val shape = if (i == 0) {
            MaterialTheme.shapes.small.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
        } else if (i == values.size - 1) {
            MaterialTheme.shapes.small.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
        } else {
            RoundedCornerShape(0.dp)
        }
        val tSelected = selected == value.value
        // Button i shifts left by i border widths, e.g. i = 2 moves left two widths, so
        // neighbouring borders overlap into one line; zIndex 1 draws the selected button's border
        // on top.
        Button(
            value.text,
            onClick = { onChange(value.value) },
            modifier = Modifier
                .offset(((i * ButtonDefaults.outlinedBorderSize) * -1), 0.dp)
                .zIndex(if (tSelected) 1f else 0f),
            shape = shape,
            isSelected = tSelected,
        )
    }
}
