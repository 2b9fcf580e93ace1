/*
 * Renders a Light, System and Dark theme picker backed by local remembered state. The group reads
 * the current key, and its callback writes the picked key back, which recomposes it with the new
 * selection.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.settings.Theme
import org.jetbrains.crystal.ToggleButtonGroup
import org.jetbrains.crystal.ToggleButtonItem

internal object KitchenSinkLambda8 {
    @Composable
    operator fun RowScope.invoke() {
        // Starts at Light and is held only here.
        var selected by remember { mutableStateOf(Theme.Light) }

        ToggleButtonGroup(
            selectedKey = selected,
            values = listOf(
                ToggleButtonItem(Theme.Light, "Light"),
                ToggleButtonItem(Theme.System, "System"),
                ToggleButtonItem(Theme.Dark, "Dark")
            )
        ) {
            // Stores the tapped item's key.
            selected = it
        }
    }
}
