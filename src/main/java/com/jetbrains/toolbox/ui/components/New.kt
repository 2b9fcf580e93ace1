/*
 * Draws a small round marker as an empty 1-unit Surface, coloured from a composition local.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.NEW_INDICATOR_BACKGROUND
import org.jetbrains.crystal.geometry.unit

@Composable
fun NewIndicator(modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier.size(1.unit),
        shape = MaterialTheme.shapes.small.copy(CornerSize(50)),
        color = NEW_INDICATOR_BACKGROUND.current,
    ) {

    }
}
