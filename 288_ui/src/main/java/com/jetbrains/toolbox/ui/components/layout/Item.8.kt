/*
 * Shows a clickable anchor that opens a dropdown menu at the cursor, and builds a title icon slot
 * with a leading gap. In ItemMenu, contextExpandedState is shared by the anchor's click handler,
 * the dropdown's dismiss callback and Menu, so each of them sees and can change whether the menu
 * is open. The anchor's interaction source is passed to clickable and is also read for hover and
 * focus, which sets the icon tint.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.Indication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.CursorDropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.ui.components.MoreIcon
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun ItemMenu(
    tooltip: String?,
    items: List<MenuItem>,
    anchorModifier: Modifier = Modifier,
    onOpen: () -> Unit = {},
    onClose: () -> Unit = {},
    enabled: Boolean = true,
    contextExpandedState: MutableState<Boolean> = remember { mutableStateOf(false) },
    anchorInteractionSource: MutableInteractionSource = remember { MutableInteractionSource() },
    anchorIndication: Indication? = null,
    anchorContent: (@Composable (String?, Color) -> Unit)? = null
) {
    val tooltipEnabled by remember { mutableStateOf(true) }

    Box(
        modifier = Modifier.clickable(
            interactionSource = anchorInteractionSource,
            indication = anchorIndication,
            enabled = enabled
        ) { contextExpandedState.value = true }
    ) {
        // The tooltip is only shown while the anchor is enabled and tooltips are allowed
        val finalTooltip = if (enabled && tooltipEnabled) tooltip else null
        // Hover and focus come from the same source given to clickable, so the tint follows the
        // anchor's own pointer and keyboard focus.
        val isHovered by anchorInteractionSource.collectIsHoveredAsState()
        val isFocused by anchorInteractionSource.collectIsFocusedAsState()
        // Disabled wins over hover and focus: a disabled anchor that is hovered still gets the
        // tertiary tint, and an enabled anchor at rest gets the secondary tint.
        val iconTint = when {
            !enabled -> CrystalPalette.General.tertiaryIcon.current
            isHovered || isFocused -> CrystalPalette.General.primaryIcon.current
            else -> CrystalPalette.General.secondaryIcon.current
        }
        // Without custom anchor content, MoreIcon is drawn with the same tooltip and tint a custom
        // anchor would get.
        when (anchorContent) {
            null -> MoreIcon(finalTooltip, iconTint = iconTint)
            else -> anchorContent(finalTooltip, iconTint)
        }
    }

    // Clicking outside the menu sets the shared state to false, which closes the menu.
    CursorDropdownMenu(
        expanded = contextExpandedState.value,
        onDismissRequest = { contextExpandedState.value = false }
    ) {
        // Menu gets the same expanded state object as the dropdown, along with the open and close
        // callbacks, and no header.
        Menu(
            items,
            anchorModifier = anchorModifier,
            onOpen = onOpen,
            onClose = onClose,
            expandedState = contextExpandedState,
            header = null
        ) {
        }
    }
}

// Builds the title icon slot: a horizontal gap followed by the icon resized to imageSize
fun getTitleIconContent(
    spacerValue: Float,
    imageSize: Float,
    icon: @Composable (String) -> Unit
): @Composable (String) -> Unit = { iconDescription ->
    Row {
        // Both floats are read as dp, and the gap comes before the icon, so spacerValue moves the
        // icon to the right.
        HSpacer(spacerValue.dp)
        Resizer(imageSize.dp) {
            icon(iconDescription)
        }
    }
}
