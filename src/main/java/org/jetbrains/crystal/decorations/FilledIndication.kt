/*
 * Fills the element in one of two colours. The composable reads the theme colours, then remembers
 * a factory keyed on those colours and the radius. The factory creates one node per element, and
 * that node paints a rounded rectangle under the content.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.ThemeColor

/**
 * Remembers an indication that fills the element with [color], and with [hoverColor] instead while it is pressed,
 * hovered or focused.
 */
@Composable
fun rememberFilledIndication(cornerRadius: Dp, color: ThemeColor, hoverColor: ThemeColor): FilledIndicationFactory {
    // Reading the colours during composition gives the factory plain colours. A theme change gives
    // new values and so new keys.
    val currentColor = color.current
    val currentHoverColor = hoverColor.current
    // Factories are equal only when they are the same object, so a new one, and with it new nodes,
    // appears only when a key changes.
    return remember(currentColor, currentHoverColor, cornerRadius) {
        FilledIndicationFactory(currentColor, currentHoverColor, cornerRadius)
    }
}

class FilledIndicationFactory(val color: Color, val hoverColor: Color, val cornerRadius: Dp) : AbstractIndicationFactory() {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        FilledIndicationNode(interactionSource, color, hoverColor, cornerRadius)
}

private class FilledIndicationNode(
    interactionSource: InteractionSource,
    val color: Color,
    val hoverColor: Color,
    val cornerRadius: Dp
) : AbstractIndicationNode(interactionSource) {
    override fun ContentDrawScope.draw() {
        // Any of the three states selects hoverColor; when all three are false, the plain colour
        // is used.
        drawRoundRect(
            color = if (isPressed || isHovered || isFocused) hoverColor else color,
            size = size,
            cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
        )
        // The content is drawn after the fill, so it sits on top of it.
        drawContent()
    }
}
