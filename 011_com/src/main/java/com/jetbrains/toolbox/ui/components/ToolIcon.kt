/*
 * Draws a tool's image at a fixed square size, in grayscale when disabled, plus a variant that
 * lays a progress badge over that same icon. ToolIconProgress wraps ToolIcon in WithBadge, so size
 * and enabled act the same in both.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.image.ImageData
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.WithBadge

private val DefaultToolIconSize = 6.unit

@Composable
fun ToolIcon(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // Size comes before the caller's modifier, so a later size in that modifier cannot override
    // it. The null description marks the icon as decorative.
    ImageFromData(
        data = icon,
        modifier = Modifier
            .size(size)
            .then(modifier),
        contentDescription = null,
        // Disabled icons are rendered in grayscale
        colorFilter = if (!enabled) ColorFilter.blackAndWhite() else null
    )
}

@Composable
fun ToolIconProgress(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true
) {
    WithBadge(
        modifier = modifier,
        badge = {
            ProgressBadge(
                modifier = Modifier.fillMaxSize()
            )
        },
        content = {
            ToolIcon(icon, size = size, enabled = enabled)
        }
    )
}
