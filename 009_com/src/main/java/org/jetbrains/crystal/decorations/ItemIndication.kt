/*
 * Builds the visual feedback for an item from its interaction state. The pressed, hovered and
 * focused flags are collected from the interaction source as State objects and handed, together
 * with the theme background color, to DefaultItemIndicationInstance.
 */
package org.jetbrains.crystal.decorations

import androidx.compose.foundation.Indication
import androidx.compose.foundation.IndicationInstance
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.jetbrains.crystal.ThemeColor

class ItemIndication(private val backgroundColor: ThemeColor) : Indication {

    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val isPressed = interactionSource.collectIsPressedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        val isFocused = interactionSource.collectIsFocusedAsState()
        val color = backgroundColor.current
        // The State objects are passed rather than their values, so they need no keys here. Only a
        // new interaction source or a changed color builds a new instance.
        return remember(interactionSource, color) {
            DefaultItemIndicationInstance(isPressed, isHovered, isFocused, color)
        }
    }
}
