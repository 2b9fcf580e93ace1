package jewel

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.LocalContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import compose.components.decorations.hoverIndication

/**
 * Composable function that creates a button that displays an icon.
 *
 * @param vector The vector image to be displayed.
 * @param imageSize The size of the image in dp.
 * @param size The size of the button in dp.
 * @param contentDescription Optional description of the icon for accessibility purposes.
 * @param onClick The callback to be invoked when the button is clicked.
 * @param modifier The modifier for the button.
 * @param enabled Controls whether the button is enabled or disabled.
 * @param tint The tint color of the icon.
 * @param indication The indication shown on interaction; by default an unbounded ripple sized to the button.
 *
 */

@Composable
fun IconButton(
    vector: ImageVector,
    imageSize: Dp = Dp.Unspecified,
    size: Dp = Dp.Unspecified,
    contentDescription: String? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tint: Color = LocalContentColor.current.copy(alpha = LocalContentAlpha.current),
    indication: Indication? = ripple(
        bounded = false,
        radius = getIndicationRadius(size, imageSize)
    )
) {
    val interactionSource = remember { MutableInteractionSource() }
    Icon(
        imageVector = vector,
        contentDescription = contentDescription,
        imageSize = imageSize,
        tint = tint,
        boxModifier =
        modifier
            .clickable(
                interactionSource, indication, enabled,
                onClick = onClick,
                role = Role.Button
            )
            .hoverIndication(interactionSource, enabled)
            .pointerHoverIcon(PointerIcon.Hand),
        boxSize = size
    )
}

// Half of the button size, or of the image size when the button size is unspecified.
private fun getIndicationRadius(boxSize: Dp, imageSize: Dp): Dp {
    return if (!boxSize.value.isNaN()) {
        Dp(boxSize.value / 2f)
    } else if (!imageSize.value.isNaN()) {
        Dp(imageSize.value / 2f)
    } else {
        Dp.Unspecified
    }
}
