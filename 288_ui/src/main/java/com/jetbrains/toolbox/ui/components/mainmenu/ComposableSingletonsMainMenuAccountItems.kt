/*
 * Holds one shared composable lambda that draws the external-link icon at two units, tinted with
 * the current LocalContentColor and without padding. Callers reuse this single instance.
 */
package com.jetbrains.toolbox.ui.components.mainmenu

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

internal object `ComposableSingletons$MainMenuAccountItemsKt` {
    internal val `lambda$_1195689004`: @Composable () -> Unit = {
        Icon(
            key = GenericImageKeys.externalLink,
            size = 2.unit,
            tint = LocalContentColor.current,
            padding = Dp.Unspecified
        )
    }
}
