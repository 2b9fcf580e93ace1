/*
 * Holds reusable composable lambdas for the main header: a two-part logo row, a recents menu
 * entry, and icon slots that take the caller's Modifier. Each value is built once, when the object
 * first loads, and is then shared by every caller.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.AppImages

import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.theme.CrystalPalette

public object `ComposableSingletons$MainHeaderKt` {
    /**
     * Draws the logo icon at 22 by 26 dp, then the logo text at 73 by 25 dp, tinted with the
     * surrounding content color so the text follows the theme. requiredSize keeps these sizes even
     * when the row's constraints are tighter.
     */
    internal val `lambda$_971684337`: @Composable RowScope.() -> Unit = {
            Image(imageDrawable = AppImages.appLogoIcon,
                  modifier = Modifier.requiredSize(width = 22.dp, height = 26.dp))
            Image(imageDrawable = AppImages.appLogoText, modifier = Modifier.requiredSize(width = 73.dp, height = 25.dp),
                  colorFilter = ColorFilter.tint(
                      color = LocalContentColor.current))
        }

    /**
     * The Boolean argument is ignored, so the recents item looks the same for true and false.
     */
    internal val `lambda$2069632094`: @Composable (Boolean) -> Unit = { it: Boolean, ->
        RecentsMenuItem()
    }

    /**
     * Passes the caller's modifier straight through, so size and placement come only from the call
     * site.
     */
    internal val `lambda$1839549909`: @Composable (Modifier) -> Unit = {
        modifier: Modifier, ->
        ProviderListItemUpdateIcon(modifier = modifier)
    }

    /**
     * Shows a warning icon in the palette's current yellow status color, sized and placed by the
     * given modifier.
     */
    internal val `lambda$_1838272954`: @Composable (Modifier) -> Unit = {
        modifier: Modifier, ->
        Icon(key = GenericImageKeys.warning,
             tint = CrystalPalette.Statuses.yellow.current,
             modifier = modifier)
    }

    internal val `lambda$2024101408`: @Composable (Modifier) -> Unit = {
        modifier: Modifier, ->
        ProviderListItemUpdateIcon(modifier = modifier)
    }
}
