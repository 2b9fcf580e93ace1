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

/**
 * Kitchen sink sample: theme selection with a toggle button group.
 */
internal val toggleButtonGroup: @Composable RowScope.() -> Unit = {
    var theme by remember { mutableStateOf(Theme.Light) }
    ToggleButtonGroup(
        items = listOf(
            ToggleButtonItem(Theme.Light, "Light"),
            ToggleButtonItem(Theme.System, "System"),
            ToggleButtonItem(Theme.Dark, "Dark"),
        ),
        selectedItem = theme,
        onItemSelected = { theme = it }
    )
}
