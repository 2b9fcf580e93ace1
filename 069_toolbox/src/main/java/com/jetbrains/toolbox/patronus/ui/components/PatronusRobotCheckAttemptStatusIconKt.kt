/*
 * Keeps four parameterless composables as fields of one object, each drawing a single fixed status
 * visual: a Loader, a gray delete icon, a green checkmark and a red error icon.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$PatronusRobotCheckAttemptStatusIconKt` {
    /**
     * Only this entry draws a Loader rather than an icon.
     */
    internal val `lambda$-1923105752`: @Composable () -> Unit = {
        Loader()
    }

    /**
     * Delete icon tinted with the palette's White53 gray rather than a status color.
     */
    internal val `lambda$-1231158063`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete, color = CrystalPalette.Grays.White53)
    }

    internal val `lambda$-1658427792`: @Composable () -> Unit = {
        Icon(GenericImageKeys.checkmark, color = CrystalPalette.Statuses.Green.current)
    }

    /**
     * Error icon tinted with the red status palette's current color.
     */
    internal val `lambda$-2085697521`: @Composable () -> Unit = {
        Icon(GenericImageKeys.error, color = CrystalPalette.Statuses.Red.current)
    }
}
