/*
 * Draws a Material vector icon centered in a box, so the glyph and its container can be sized
 * independently; the tint defaults to the ambient content color at the ambient content alpha.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.geometry.unit

/**
 * Sizes are in grid units, so a default container is one unit wider than the default glyph,
 * leaving half a unit around a centered icon.
 */
public val DefaultIconContainerSize: Dp = 3.unit
public val LargeIconContainerSize: Dp = 4.unit
public val DefaultIconSize: Dp = 2.unit

@Composable
public fun Icon(
    imageVector: ImageVector,

    containerModifier: Modifier = Modifier,

    imageModifier: Modifier = Modifier,

    containerSize: Dp = Dp.Unspecified,
    imageSize: Dp = DefaultIconSize,

    contentDescription: String? = null,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
) {
    // The size comes before containerModifier, so a specified containerSize bounds any size the
    // caller adds, while Dp.Unspecified lets the box wrap the icon.
    Box(
        modifier = Modifier.size(containerSize).then(containerModifier),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = imageVector,
            contentDescription = contentDescription,
            modifier = Modifier.size(imageSize).then(imageModifier),
            tint = tint,
        )
    }
}
