/*
 * Builds a menu row whose trailing slot holds a context-help icon, with the caller's content in
 * the main slot and helpContent passed through to ContextHelp. The icon tint is chosen from hover
 * state: the primary icon color while the pointer is over the icon, the secondary icon color
 * otherwise.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.ContextHelp
import org.jetbrains.crystal.theme.CrystalPalette

/**
 * The icon defaults to the generic information image, and contentDescription labels the help icon
 * rather than the row.
 */
@Composable
fun MenuItemWithHelp(
    contentDescription: String,
    modifier: Modifier = Modifier,
    icon: ImageKey? = GenericImageKeys.information,
    helpContent: @Composable () -> Unit,
    content: @Composable () -> Unit
) {
    // The interaction source is remembered inside the trailing lambda, so hover state survives
    // recomposition and only hovering the icon itself changes its color.
    MenuItemWithTrailing(
        modifier = modifier,
        trailing = {
            val labelInteractionSource = remember { MutableInteractionSource() }
            val isHovered = labelInteractionSource.collectIsHoveredAsState().value

            // The help icon is drawn in the primary color while hovered
            ContextHelp(
                contentDescription = contentDescription,
                icon = icon,
                modifier = Modifier.hoverable(labelInteractionSource),
                color = if (isHovered) CrystalPalette.General.primaryIcon.current else CrystalPalette.General.secondaryIcon.current,
                helpContent = helpContent
            )
        },
        content = {
            content()
        },
    )
}
