/*
 * Provides the default indication as a factory that creates one draw node per interaction source.
 * Each node paints a rounded background under the content while its element is pressed, hovered or
 * focused.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp

class DefaultIndicationFactory(
    val backgroundColor: Color,
    val cornerRadius: Dp
) : AbstractIndicationFactory() {
    /**
     * Each call returns a fresh node bound to the given source, carrying this factory's color and
     * radius.
     */
    override fun create(
        interactionSource: InteractionSource
    ): DelegatableNode = DefaultIndicationNode(
        interactionSource,
        backgroundColor,
        cornerRadius
    )
}

private class DefaultIndicationNode(
    interactionSource: InteractionSource,
    val backgroundColor: Color,
    val cornerRadius: Dp
) : AbstractIndicationNode(interactionSource) {
    override fun ContentDrawScope.draw() {
        // These flags come from the base node, and any one of them being true draws the highlight.
        if (isPressed || isHovered || isFocused) {
            // The rectangle covers the whole node with equal x and y radii converted with the
            // scope's density. For example, 4.dp at density 2 gives 8px.
            drawRoundRect(
                color = backgroundColor,
                size = size,
                cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
            )
        }
        // Content is drawn after the background so it stays on top. Leaving this call out would
        // hide the element.
        drawContent()
    }
}
