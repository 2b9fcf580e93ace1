/*
 * Wraps the material Icon in a centred Box, so the drawn icon size and the size of the area around
 * it can be set separately, each with its own modifier.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp

@Composable
fun Icon(
    imageVector: ImageVector,
    contentDescription: String? = null,
    imageSize: Dp = Dp.Unspecified,
    boxSize: Dp = Dp.Unspecified,
    boxModifier: Modifier = Modifier,
    imageModifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current)
) {
    // When boxSize is left unspecified, the size modifier sets no bound, and the box takes its
    // size from the icon.
    Box(modifier = boxModifier.size(boxSize), contentAlignment = Alignment.Center) {
        androidx.compose.material.Icon(
            imageVector,
            contentDescription,
            imageModifier.size(imageSize),
            tint
        )
    }
}
