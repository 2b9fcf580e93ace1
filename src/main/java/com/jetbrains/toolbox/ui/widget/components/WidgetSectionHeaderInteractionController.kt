/*
 * Holds hover and focus of a section header's action as Compose state and turns it, plus the
 * header's own hover and focus from the caller, into background, text and icon colors from the
 * theme palette; composables that read these colors recompose when the setters change the state.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

class WidgetSectionHeaderInteractionController {
    /**
     * Private setters mean only onActionHoverChanged and onActionFocusChanged change these flags.
     */
    var actionHovered by mutableStateOf(false)
        private set
    var actionFocused by mutableStateOf(false)
        private set

    fun onActionHoverChanged(value: Boolean) {
        actionHovered = value
    }

    fun onActionFocusChanged(value: Boolean) {
        actionFocused = value
    }

    @Composable
    fun backgroundColor(
        headerHovered: Boolean,
        headerFocused: Boolean,
    ): Color = when {
        actionHovered || actionFocused -> CrystalPalette.General.secondaryHover.current
        headerHovered || headerFocused -> CrystalPalette.General.hover.current
        else -> Color.Transparent
    }

    @Composable
    fun textColor(
        headerHovered: Boolean,
        headerFocused: Boolean,
    ): Color = when {
        // Here only action hover outranks the header, not action focus, so a focused action inside
        // a hovered header gets primaryText while its background is secondaryHover.
        actionHovered -> CrystalPalette.General.secondaryText.current
        headerHovered || headerFocused -> CrystalPalette.General.primaryText.current
        else -> CrystalPalette.General.secondaryText.current
    }

    @Composable
    fun iconColor(
        headerHovered: Boolean,
        headerFocused: Boolean,
    ): Color = when {
        actionHovered -> CrystalPalette.General.secondaryText.current
        headerHovered || headerFocused -> CrystalPalette.General.primaryIcon.current
        else -> CrystalPalette.General.secondaryIcon.current
    }
}
