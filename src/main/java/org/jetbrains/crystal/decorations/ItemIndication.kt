package org.jetbrains.crystal.decorations

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.material.LocalContentColor
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ThemeColor

class ItemIndication(
    private val backgroundColor: ThemeColor,
    private val cornerRadius: Dp = 0.dp
) : AbstractIndicationFactory() {
    override fun create(interactionSource: InteractionSource): DelegatableNode =
        ItemIndicationNode(interactionSource, backgroundColor, cornerRadius)
}

/**
 * Fills the element with the background color while it is pressed, hovered or focused. The node
 * cannot read the Material colors, so it takes the theme from the content color: dark content
 * means the light theme.
 */
private class ItemIndicationNode(
    interactionSource: InteractionSource,
    private val backgroundColor: ThemeColor,
    private val cornerRadius: Dp
) : AbstractIndicationNode(interactionSource), CompositionLocalConsumerModifierNode {
    override fun ContentDrawScope.draw() {
        if (isPressed || isHovered || isFocused) {
            val isLight = currentValueOf(LocalContentColor).luminance() < 0.5f
            drawRoundRect(
                color = if (isLight) backgroundColor.light else backgroundColor.dark,
                size = size,
                cornerRadius = CornerRadius(cornerRadius.toPx(), cornerRadius.toPx())
            )
        }
        drawContent()
    }
}
