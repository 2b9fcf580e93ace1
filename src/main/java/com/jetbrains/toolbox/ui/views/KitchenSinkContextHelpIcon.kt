/*
 * Stores a composable that draws the context-help icon, with sizing and placement left to the
 * Modifier the caller passes in.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.icons.Icon
import org.jetbrains.crystal.icons.icon.ContextHelp

@Suppress("ktlint:standard:function-naming")
internal object KitchenSinkContextHelpIcon {
    val contextHelpIcon: @Composable (Modifier) -> Unit =
        { modifier: Modifier ->
            Icon(Icon.ContextHelp, "Icon description goes here", modifier)
        }
}
