/*
 * Renders an add-icon button inside a tooltip area, passing the enabled flag to both the button
 * and the tooltip text, and forwarding clicks unchanged.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.theme.LocalTooltipStyle

/**
 * The tooltip placement defaults to the placement in LocalTooltipStyle at the call site, and a
 * caller may pass null explicitly.
 */
@Composable
internal fun AttachContentButton(
    modifier: Modifier = Modifier,
    enabled : Boolean = true,
    tooltipPlacement: TooltipPlacement? = LocalTooltipStyle.current.placement,
    onClick : () -> Unit,
) {
    // When the button is disabled, the tooltip text is null instead of the label.
    TooltipArea(tooltip = if (enabled) "Attach content" else null, tooltipPlacement = tooltipPlacement) {
        IconButton(
            modifier = modifier,
            imageResource = GenericImageKeys.add,
            isEnabled = enabled,
            onClick = onClick,
        )
    }
}
