/*
 * Draws an optional tool image through the crystal Image, adding a colour filter only when the
 * tool is disabled.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.image.internal.Image
import org.jetbrains.crystal.Image

/** A tool's icon at [size]; a disabled tool's icon is drawn in grey. */
@Composable
fun ToolIcon(icon: Image?, size: Dp, enabled: Boolean = true) {
    // A saturation of 0 turns each pixel into its grey value; an enabled tool gets no filter, so
    // its colours are drawn unchanged.
    Image(
        icon,
        modifier = Modifier.size(size),
        colorFilter = if (enabled) null else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) }),
    )
}
