/*
 * Makes a clickable icon by giving Icon from Icon.kt a box modifier that adds click handling, a
 * hand hover cursor and a ripple. The default ripple is unbounded, and its radius comes from the
 * box size or, failing that, the image size. So the ripple spreads past the image edges up to the
 * size the caller asked for.
 */
package org.jetbrains.crystal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ripple.rememberRipple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

@Composable
fun IconButton(
    imageVector: ImageVector,
    imageModifier: Modifier = Modifier,
    imageSize: Dp = Dp.Unspecified,
    size: Dp = Dp.Unspecified,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    indication: Indication? =
        rememberRipple(
            bounded = false,
            radius = getIndicationRadius(size, imageSize)
        )
) {
    // Remembered so the same source lasts across recompositions; clickable reports presses through
    // it to the indication.
    val interactionSource = remember { MutableInteractionSource() }
    // Click handling sits on the outer box, so the whole box area reacts and shows the hand
    // cursor, not only the image.
    Icon(
        imageVector,
        contentDescription,
        imageSize,
        size,
        modifier
            .clickable(
                interactionSource = interactionSource,
                indication = indication,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick
            )
            .pointerHoverIcon(PointerIcon.Hand),
        imageModifier,
        tint
    )
}

// Half of the box size, falling back to half of the image size when the box size is unspecified.
private fun getIndicationRadius(boxSize: Dp, imageSize: Dp): Dp {
    return when {
        // Dp.Unspecified holds NaN, so this tests whether a box size was given; a 40.dp box gives
        // a 20.dp radius.
        !boxSize.value.isNaN() -> boxSize / 2
        // With no box size, a 24.dp image gives a 12.dp radius.
        !imageSize.value.isNaN() -> imageSize / 2
        else -> Dp.Unspecified
    }
}
