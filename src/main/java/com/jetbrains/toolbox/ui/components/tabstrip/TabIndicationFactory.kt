/*
 * Draws a tab's rounded background behind its content. The colour is chosen on each draw from the
 * selection flag fixed at construction and the node's live interaction state.
 * rememberTabIndication passes focus as State, so reading it here picks up focus changes without
 * rebuilding the factory. Each interaction source gets its own Node.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DelegatableNode
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.decorations.AbstractIndicationFactory
import org.jetbrains.crystal.decorations.AbstractIndicationNode

/**
 * A tab's indication: a selected tab is filled with [selectedColor]; an unselected one with [hoverColor] while it is
 * hovered, pressed or focused (or while [focused] holds true).
 */
internal class TabIndicationFactory(
    private val selected: Boolean,
    private val selectedColor: Color,
    private val hoverColor: Color,
    private val cornerRadius: Dp,
    private val focused: State<Boolean>?,
) : AbstractIndicationFactory(), IndicationNodeFactory {
    override fun create(interactionSource: InteractionSource): DelegatableNode = Node(interactionSource)

    private inner class Node(interactionSource: InteractionSource) : AbstractIndicationNode(interactionSource) {
        override fun ContentDrawScope.draw() {
            val color = when {
                selected -> selectedColor
                // A null focused State counts as not focused; the value is read at draw time, not
                // at construction.
                isHovered || isPressed || isFocused || focused?.value == true -> hoverColor
                else -> null
            }
            // The fill is drawn before drawContent so it sits behind the tab. With no colour only
            // the content is drawn. toPx converts the radius with the draw scope's density.
            if (color != null) drawRoundRect(color, size = size, cornerRadius = CornerRadius(cornerRadius.toPx()))
            drawContent()
        }
    }
}
