/*
 * Draws the context-help icon at size 2.unit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.Icon as IconSet
import org.jetbrains.crystal.icons.icon.ContextHelp as contextHelp

/**
 * Unlike the other samples, this one takes no RowScope receiver.
 */
val KitchenSinkLambda39: @Composable () -> Unit = {
    Icon(IconSet.contextHelp, size = 2.unit)
}
