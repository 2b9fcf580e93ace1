/*
 * Holds one composable that draws the context help icon, imported under aliases, at size 2 units,
 * passing no content description.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.icons.icon.ContextHelp as contextHelp
import org.jetbrains.crystal.icons.Icon as CrystalIcons

internal object ComposableSingletonsKitchenSink52 {
    val content: @Composable () -> Unit = {
        Icon(icon = CrystalIcons.contextHelp, size = 2.unit)
    }
}
