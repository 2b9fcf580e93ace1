/*
 * Shows a plain "Lorem ipsum" ErrorMessage whose height the modifier clamps between 0 and 32
 * units.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.ErrorMessage
import androidx.compose.material.Text
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkErrorMessageHeight {
    @Composable
    fun RowScope.Content() {
        // heightIn only sets bounds: shorter content keeps its own height, and taller content is
        // held to 32 units.
        ErrorMessage(
            modifier = Modifier.heightIn(min = 0.unit, max = 32.unit),
            content = {
                Text(text = "Lorem ipsum")
            }
        )
    }
}
