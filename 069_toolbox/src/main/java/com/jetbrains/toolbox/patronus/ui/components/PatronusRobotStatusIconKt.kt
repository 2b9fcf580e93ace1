/*
 * Holds four parameterless composables, each drawing one fixed visual for a robot status: a
 * Loader, a green checkmark, a red error icon and a gray delete icon.
 */
package com.jetbrains.toolbox.patronus.ui.components

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.theme.CrystalPalette

object `ComposableSingletons$PatronusRobotStatusIconKt` {
    internal val `lambda$-146086633`: @Composable () -> Unit = {
        Loader()
    }

    /**
     * Checkmark uses the green status palette's current color.
     */
    internal val `lambda$1705561664`: @Composable () -> Unit = {
        Icon(GenericImageKeys.checkmark, color = CrystalPalette.Statuses.Green.current)
    }

    internal val `lambda$954012511`: @Composable () -> Unit = {
        Icon(GenericImageKeys.error, color = CrystalPalette.Statuses.Red.current)
    }

    /**
     * Only icon here tinted with a gray instead of a status color.
     */
    internal val `lambda$202463358`: @Composable () -> Unit = {
        Icon(GenericImageKeys.delete, color = CrystalPalette.Grays.White53)
    }
}
