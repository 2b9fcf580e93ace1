/*
 * Holds composable lambdas for the top-level header as object properties, so each one is created
 * once and the same instance is handed out on every read. They cover the app logo, the main menu
 * anchor with its tooltip, a warning icon, update icons and the recents menu item. Callers pass in
 * the modifier, menu metadata or flag each lambda takes.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.AppImages
import com.jetbrains.toolbox.ui.components.layout.views.MainMenuMetadata
import com.jetbrains.toolbox.ui.components.mainmenu.MainMenuAnchor
import com.jetbrains.toolbox.ui.components.mainmenu.withMainMenuAnchorTooltip

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.LargeIconContainerSize as largeIconContainerSize
import org.jetbrains.crystal.theme.CrystalPalette

// Composable lambdas shared by the top-level header views.
internal object `ComposableSingletons$ViewTopLevelHeaderKt` {
    // App logo icon followed by the logo text tinted with the current content color.
    internal val `lambda$-535443686`: @Composable RowScope.() -> Unit = {
        Image(AppImages.appLogoIcon, modifier = Modifier.requiredSize(22.dp, 26.dp))
        Image(
            AppImages.appLogoText,
            modifier = Modifier.requiredSize(73.dp, 25.dp),
            colorFilter = ColorFilter.tint(LocalContentColor.current)
        )
    }

    /**
     * Wraps the main menu anchor in a tooltip built from the same metadata, passing true as the
     * tooltip helper's second argument.
     */
    internal val `lambda$-1222146347`: @Composable (MainMenuMetadata) -> Unit = { menuMetadata ->
        withMainMenuAnchorTooltip(menuMetadata, true) {
            // Sizes the anchor to the shared large icon container size.
            MainMenuAnchor(menuMetadata, Modifier.size(largeIconContainerSize))
        }
    }

    /**
     * Draws the generic warning icon in the yellow status color; the caller's modifier controls
     * its size and placement.
     */
    internal val `lambda$-814094740`: @Composable (Modifier) -> Unit = { iconModifier ->
        Icon(
            GenericImageKeys.warning,
            modifier = iconModifier,
            tint = CrystalPalette.Statuses.yellow.current
        )
    }

    /**
     * Draws the same update icon as the last lambda in this object, with the caller's modifier.
     */
    internal val `lambda$960761451`: @Composable (Modifier) -> Unit = { iconModifier ->
        ProviderListItemUpdateIcon(iconModifier)
    }

    /**
     * Ignores the Boolean argument, so the recents item looks the same for either value.
     */
    internal val `lambda$-1366648188`: @Composable (Boolean) -> Unit = {
        RecentsMenuItem()
    }

    internal val `lambda$1432318139`: @Composable (Modifier) -> Unit = {
        ProviderListItemUpdateIcon(it)
    }
}
