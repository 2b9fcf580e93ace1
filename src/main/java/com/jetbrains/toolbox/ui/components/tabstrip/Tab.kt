/*
 * Renders one selectable tab and builds the indication that paints its selected, hovered and
 * focused backgrounds. Tab creates a single interaction source and shares it between the
 * selectable modifier and its own hover and focus collectors, so the indication and the content
 * react to the same events. Hover drives the active text color and is handed to the content
 * lambda. Selection and focus go to rememberTabIndication, which caches a TabIndicationFactory
 * built from resolved theme colors.
 */
package com.jetbrains.toolbox.ui.components.tabstrip

import androidx.compose.foundation.IndicationNodeFactory
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeight
import androidx.compose.foundation.selection.selectable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp

import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.components.withActiveTextColor

import org.jetbrains.crystal.decorations.cursor
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

/**
 * requiredHeight below enforces this height even when the parent's constraints are tighter or
 * looser.
 */
val TabHeight = 4.5.unit
val TabCornerRadius = 1.5.unit
private val TabPadding = PaddingValues(horizontal = 1.unit)

@Composable
fun Tab(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable (isHovered: Boolean) -> Unit,
) {
    // Remembered so that hover and focus interactions survive recomposition; a fresh source each
    // time would lose them.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // Kept as State rather than read here, so a focus change does not recompose Tab itself.
    val focusedState = interactionSource.collectIsFocusedAsState()

    // Padding comes after selectable, so the click target and the indication both cover the padded
    // area.
    Box(
        modifier = modifier
            .cursor(if (enabled) PointerIcon.Hand else PointerIcon.Default)
            .selectable(
                selected = selected,
                interactionSource = interactionSource,
                indication = rememberTabIndication(
                    selected,
                    focused = focusedState
                ),
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            )
            .padding(TabPadding)
            .requiredHeight(TabHeight),
        contentAlignment = Alignment.Center,
    ) {
        // The text is active when the tab is selected or hovered, so an unselected tab under the
        // pointer also gets the active color.
        withActiveTextColor(isActive = selected || isHovered) {
            content(isHovered)
        }
    }
}

/**
 * Defaults let callers pass only the selection, and focus may be left null.
 */
@Composable
fun rememberTabIndication(
    selected: Boolean,
    selectedColor: ThemeColor = CrystalPalette.General.secondaryBackground,
    hoverColor: ThemeColor = CrystalPalette.General.hover,
    cornerRadius: Dp = TabCornerRadius,
    focused: State<Boolean>? = null,
): IndicationNodeFactory {
    // These reads run on every composition. A new resolved value rebuilds the remembered
    // factory, because the resolved values are keys.
    val resolvedSelectedColor = selectedColor.current
    val resolvedHoverColor = hoverColor.current
    // The factory is rebuilt only when selection, a color token, a resolved color or the radius
    // changes. Focus is not a key, because it arrives as State.
    return remember(selected, selectedColor, hoverColor, resolvedSelectedColor, resolvedHoverColor, cornerRadius) {
        // The focus State is captured as it is, so later focus changes reach the factory without
        // rebuilding it.
        TabIndicationFactory(
            selected,
            resolvedSelectedColor,
            resolvedHoverColor,
            cornerRadius,
            focused
        )
    }
}
