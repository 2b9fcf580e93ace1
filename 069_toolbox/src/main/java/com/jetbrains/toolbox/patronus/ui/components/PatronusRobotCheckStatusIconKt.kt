/*
 * Holds six parameterless composables, each drawing one fixed visual for a check status: a Loader,
 * a gray delete icon, a green checkmark, a red error icon, a gray collapse icon and a second gray
 * delete icon. As object fields, each lambda exists once and is shared by every reader.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$PatronusRobotCheckStatusIconKt` {
    internal val `lambda$2065839319`: @Composable () -> Unit = {
        Loader()
    }

    /**
     * Draws exactly what the last field draws, but as a separate lambda instance.
     */
    internal val `lambda$-898517874`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete, color = CrystalPalette.Grays.White53)
    }

    internal val `lambda$1244966287`: @Composable () -> Unit = {
        Icon(GenericImageKeys.checkmark, color = CrystalPalette.Statuses.Green.current)
    }

    internal val `lambda$-906516848`: @Composable () -> Unit = {
        Icon(GenericImageKeys.error, color = CrystalPalette.Statuses.Red.current)
    }

    /**
     * Collapse icon shares the White53 gray used by both delete icons.
     */
    internal val `lambda$1236967313`: @Composable () -> Unit = {
        Icon(GenericImageKeys.collapse, color = CrystalPalette.Grays.White53)
    }

    /**
     * Same content as the earlier delete field; the two are distinct values.
     */
    internal val `lambda$-914515822`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete, color = CrystalPalette.Grays.White53)
    }
}
