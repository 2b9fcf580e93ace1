/*
 * Draws the settings vector, passing size 3 units and iconSize 2 units, with "Menu" as its content
 * description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.assets.vector.settings
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

@Composable
fun SettingsMenuIcon() {
    Icon(
        settings,
        size = 3.unit,
        iconSize = 2.unit,
        contentDescription = "Menu"
    )
}
