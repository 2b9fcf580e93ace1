/*
 * Holds shared composable lambdas for the main menu: the menu anchor wrapped in its tooltip, the
 * bare anchor icon, and an external-link icon.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.geometry.unit

public object `ComposableSingletons$MainMenuKt` {
    /**
     * Puts the anchor for the given metadata inside its tooltip, with the tooltip arrow shown.
     */
    internal val `lambda$_1469488934`: @Composable (MainMenuMetadata) -> Unit = {
        menuMetadata: MainMenuMetadata, ->
        withMainMenuAnchorTooltip(
            menuMetadata = menuMetadata,
            showArrow = true,
        ) {
            MainMenuAnchor(menuMetadata)
        }
    }

    internal val `lambda$_1798016885`: @Composable() () -> Unit = {
        MainMenuAnchorIcon()
    }

    /**
     * Draws an external-link icon two units in size, tinted with the surrounding content color,
     * with its padding left unspecified.
     */
    internal val `lambda$_1329567493`: @Composable() () -> Unit = {
        Icon(key = GenericImageKeys.externalLink,
             size = 2.unit,
             tint = LocalContentColor.current,
             padding = Dp.Unspecified)
    }
}
