/*
 * Wraps a Material vector icon in a centered Box so the icon's own size and its surrounding box
 * size can be set separately.
 */
package jewel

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

/**
 * The default tint is the ambient content color with the ambient content alpha applied; sizes left
 * as Dp.Unspecified leave that dimension unconstrained by size().
 */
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
    // boxModifier comes before size, so any padding it adds sits outside the boxSize area.
    Box(Modifier
        .then(boxModifier)
        .size(boxSize), contentAlignment = Alignment.Center) {
        // imageModifier comes before size in the same way, and the icon is centered within the
        // box.
        Icon(imageVector, contentDescription, Modifier
            .then(imageModifier)
            .size(imageSize), tint = tint)
    }
}
