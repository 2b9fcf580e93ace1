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
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ThemeColor

class ItemIndication(
    private val backgroundColor: ThemeColor,
    private val cornerRadius: Dp = 0.dp
) : Indication {
    @Composable
    override fun rememberUpdatedInstance(interactionSource: InteractionSource): IndicationInstance {
        val isPressed = interactionSource.collectIsPressedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        val isFocused = interactionSource.collectIsFocusedAsState()
        // Read in composition so a theme change gives a new key below.
        val bgColor = backgroundColor.current

        // Rebuilt only when the source or resolved color changes. The press, hover and focus
        // states are live State objects, so their changes need no new instance.
        return remember(interactionSource, bgColor) {
            DefaultItemIndicationInstance(isPressed, isHovered, isFocused, bgColor, cornerRadius)
        }
    }
}
