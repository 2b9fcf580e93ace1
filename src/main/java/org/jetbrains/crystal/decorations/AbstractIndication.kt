/*
 * Gives the kit's indications a shared base: factories compare by identity, and each node watches
 * an interaction source and keeps three flags. Once attached, the node collects interactions in
 * its own coroutine scope, which ends when the node detaches. It updates the flags and asks for a
 * redraw only when one of them changes. Subclasses read the flags in draw to choose how the
 * element looks.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.node.DrawModifierNode
import androidx.compose.ui.node.invalidateDraw
import kotlinx.coroutines.launch

/**
 * Base of the kit's indications: each use creates a node from [create]. Two factories are equal
 * only when they are the same object, so a remembered factory keeps its nodes.
 */
abstract class AbstractIndicationFactory : IndicationNodeFactory {
    /**
     * Compose compares factories to decide whether to reuse nodes, so two factories with equal
     * fields still count as different here.
     */
    override fun equals(other: Any?): Boolean = this === other
    override fun hashCode(): Int = System.identityHashCode(this)
}

/**
 * Tracks whether the element is pressed, hovered or focused, from [interactionSource], and redraws
 * on each change; subclasses draw with [draw].
 */
abstract class AbstractIndicationNode(
    private val interactionSource: InteractionSource
) : Modifier.Node(), DrawModifierNode {

    /**
     * The setters are private, so only the collector below changes these flags; subclasses only
     * read them.
     */
    protected var isPressed: Boolean = false
        private set
    protected var isHovered: Boolean = false
        private set
    protected var isFocused: Boolean = false
        private set

    override fun onAttach() {
        coroutineScope.launch {
            // Lists are kept instead of booleans because interactions can overlap. After two Press
            // events and one Release, one press is left, so the element stays pressed.
            val presses = mutableListOf<PressInteraction.Press>()
            val hovers = mutableListOf<HoverInteraction.Enter>()
            val focuses = mutableListOf<FocusInteraction.Focus>()
            interactionSource.interactions.collect { interaction: Interaction ->
                when (interaction) {
                    is PressInteraction.Press -> presses.add(interaction)
                    is PressInteraction.Release -> presses.remove(interaction.press)
                    is PressInteraction.Cancel -> presses.remove(interaction.press)
                    is HoverInteraction.Enter -> hovers.add(interaction)
                    is HoverInteraction.Exit -> hovers.remove(interaction.enter)
                    is FocusInteraction.Focus -> focuses.add(interaction)
                    is FocusInteraction.Unfocus -> focuses.remove(interaction.focus)
                }
                // Other kinds of interaction match no branch; the flags are worked out again, come
                // out unchanged and cause no redraw.
                val pressed = presses.isNotEmpty()
                val hovered = hovers.isNotEmpty()
                val focused = focuses.isNotEmpty()
                if (pressed != isPressed || hovered != isHovered || focused != isFocused) {
                    isPressed = pressed
                    isHovered = hovered
                    isFocused = focused
                    invalidateDraw()
                }
            }
        }
    }

    /**
     * This is declared abstract again, so each subclass must give its own drawing.
     */
    abstract override fun ContentDrawScope.draw()
}
