/*
 * Shows a three-option theme toggle group whose selection is kept in remembered state, starting at
 * Light. The onToggled callback stores the chosen value, and the recomposition that follows passes
 * it back in as selectedValue.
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

internal object KitchenSinkToggleContent {
    @Composable
    fun RowScope.Content() {
        var selected by remember { mutableStateOf(Theme.Light) }
        // The item list is rebuilt on every recomposition; only the selection survives, through
        // remember.
        val items = listOf(
            ToggleButtonItem(value = Theme.Light, text = "Light"),
            ToggleButtonItem(value = Theme.System, text = "System"),
            ToggleButtonItem(value = Theme.Dark, text = "Dark")
        )

        ToggleButtonGroup(
            items = items,
            selectedValue = selected,
            onToggled = remember { { selected = it } }
        )
    }
}
