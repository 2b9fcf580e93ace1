package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.image.ImageData
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.WithBadge

/**
 * Default size of an IDE icon.
 */
private val DefaultToolIconSize = 6.unit

/**
 * Icon of an IDE.
 *
 * @param icon image resource with the icon
 * @param modifier modifiers
 * @param size width and height of the icon
 * @param enabled when false, the icon is drawn in black and white
 */
@Composable
fun ToolIcon(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // The size is applied outside the caller's modifier, and in Compose the outer size constraint
    // wins, so resizing goes through the size parameter, not the modifier.
    ImageFromData(
        imageData = icon,
        modifier = Modifier.size(size) then modifier,
        contentDescription = null,
        colorFilter = if (enabled) null else ColorFilter.blackAndWhite(),
    )
}

/**
 * [ToolIcon] with a spinner.
 *
 * @param icon see [ToolIcon]
 * @param modifier see [ToolIcon]
 * @param size see [ToolIcon]
 * @param enabled see [ToolIcon]
 */
@Composable
fun ToolIconProgress(
    icon: ImageData?,
    modifier: Modifier = Modifier,
    size: Dp = DefaultToolIconSize,
    enabled: Boolean = true,
) {
    // The caller's modifier wraps the icon and spinner together; the inner icon gets only size and
    // enabled.
    WithBadge(
        content = { ToolIcon(icon, size = size, enabled = enabled) },
        modifier = modifier,
        badge = { CircularProgressIndicator() },
    )
}
