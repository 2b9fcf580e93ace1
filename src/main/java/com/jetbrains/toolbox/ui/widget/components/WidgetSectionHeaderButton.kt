/*
 * Renders a clickable header button whose hover and focus come from one interaction source,
 * reports each change to an optional controller, and tints its content with the primary or
 * secondary icon colour depending on whether it is hovered or focused.
 */
package com.jetbrains.toolbox.ui.widget.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.ui.components.withActiveTextColor
import org.jetbrains.crystal.decorations.clickable
import org.jetbrains.crystal.decorations.rememberDefaultIndication
import org.jetbrains.crystal.theme.WithContentColor
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
public fun WidgetSectionHeaderButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    interactionController: WidgetSectionHeaderInteractionController? = null,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Remembered so the clickable and both state collectors observe the same interactions across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val focusedState = interactionSource.collectIsFocusedAsState()
    // Clickable comes before padding, so the click and indication area includes the horizontal
    // padding.
    val clickableModifier = modifier
        .clickable(
            enabled = enabled,
            interactionSource = interactionSource,
            onClick = onClick,
            indication = rememberDefaultIndication(
                cornerRadius = WidgetSectionHeaderButtonCornerRadius,
            ),
        )
        .padding(WidgetSectionHeaderButtonPadding)
        .heightIn(min = WidgetSectionHeaderHeight)
    Box(
        contentAlignment = Alignment.Center,
        modifier = clickableModifier
    ) {
        val isHovered by interactionSource.collectIsHoveredAsState()
        val isFocused by focusedState
        // Re-runs whenever hover flips or the controller is swapped, so the controller also
        // receives the initial false on first composition.
        LaunchedEffect(isHovered, interactionController) {
            interactionController?.onActionHoverChanged(isHovered)
        }
        LaunchedEffect(isFocused, interactionController) {
            interactionController?.onActionFocusChanged(isFocused)
        }
        // On leaving composition, or when the controller changes, the controller this effect was
        // keyed on gets both flags cleared, so it is not left marked hovered or focused.
        DisposableEffect(interactionController) {
            onDispose {
                interactionController?.onActionHoverChanged(false)
                interactionController?.onActionFocusChanged(false)
            }
        }
        // Either flag is enough: not hovered but focused gives true, which selects primaryIcon and
        // active text colour.
        val isActive = isHovered || isFocused
        WithContentColor(
            color = if (isActive) {
                CrystalPalette.General.primaryIcon
            } else {
                CrystalPalette.General.secondaryIcon
            },
        ) {
            withActiveTextColor(isActive = isActive) { content() }
        }
    }
}

/**
 * Only horizontal padding, so vertical size comes from the content and the minimum height.
 */
private val WidgetSectionHeaderButtonPadding = PaddingValues(horizontal = 1.unit)

/**
 * Passed to the indication so the highlight's corners match the button shape.
 */
private val WidgetSectionHeaderButtonCornerRadius = 0.75.unit
