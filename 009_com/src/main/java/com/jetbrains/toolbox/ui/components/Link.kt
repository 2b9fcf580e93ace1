/*
 * Wraps the crystal Link composable so toolbox UI callers get the theme's link hover color without
 * passing it, while every other parameter is forwarded unchanged.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.LINK_HOVER_COLOR

/**
 * The external default is computed from url, so a null or empty url gives false and any other url
 * gives true, unless the caller passes external explicitly.
 */
@Composable
fun Link(
    text: String,
    modifier: Modifier = Modifier,
    url: String? = null,
    onClick: () -> Unit = {},
    enabled: Boolean = true,
    leadingIcon: ImageVector? = null,
    leadingIconSize: Dp? = null,
    leadingIconModifier: Modifier = Modifier,
    external: Boolean = !url.isNullOrEmpty(),
    ) {
    // Delegates to the crystal link, using the theme's link hover color
    org.jetbrains.crystal.Link(
        text = text,
        modifier = modifier,
        url = url,
        onClick = onClick,
        enabled = enabled,
        leadingIcon = leadingIcon,
        leadingIconSize = leadingIconSize,
        leadingIconModifier = leadingIconModifier,
        external = external,
        color = LINK_HOVER_COLOR.current,
    )
}
