/*
 * Holds one shared composable lambda that draws a Loader tinted with the palette's secondary icon
 * colour, looked up each time it composes.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$UninstallToolDialogKt` {
    internal val `lambda$1453552662`: @Composable () -> Unit = {
        val iconColor = CrystalPalette.General.secondaryIcon.current
        Loader(color = iconColor)
    }
}
