/*
 * Supplies a Compose Indication that builds its instance from the pressed, hovered and focused
 * states of an InteractionSource, together with a corner radius and the resolved theme color. Each
 * recomposition collects the three states and reads the current color. One instance is reused
 * until the source or the color changes.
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
import androidx.compose.ui.unit.Dp
import org.jetbrains.crystal.ThemeColor

/**
 * Useful to show at least a slight indication when the element is hovered, pressed or focused.
 */
class ItemIndication(
    private val cornerRadius: Dp = DefaultIndicationCornerRadius,
    private val backgroundColor: ThemeColor = DefaultBackgroundColor
) : Indication {

    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        // The State holders are passed on rather than their current values, so the remembered
        // instance sees later changes without being rebuilt.
        val isPressed = interactionSource.collectIsPressedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        val isFocused = interactionSource.collectIsFocusedAsState()
        val color = backgroundColor.current

        // This is keyed on the source and color only; cornerRadius is a constructor val and is
        // fixed for one ItemIndication.
        return remember(interactionSource, color) {
            DefaultItemIndicationInstance(isPressed, isHovered, isFocused, cornerRadius, color)
        }
    }
}
