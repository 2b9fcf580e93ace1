/*
 * Shows the context-help icon at an icon size of 2 units, with no content description passed.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ContextHelp as contextHelp

@Composable
fun ContextHelpIcon() {
    Icon(Icon.contextHelp, iconSize = 2.unit)
}
