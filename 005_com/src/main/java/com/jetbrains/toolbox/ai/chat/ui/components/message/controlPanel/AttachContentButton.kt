/*
 * Shows an add-icon button that calls the given handler on click, inside a tooltip area placed
 * where the caller chooses.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.controlPanel

import androidx.compose.foundation.TooltipPlacement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.DefaultTooltipPlacement

@Composable
fun AttachContentButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    tooltipPlacement: TooltipPlacement = DefaultTooltipPlacement,
    onClick: () -> Unit
) {
    // Passing null tooltip text while disabled leaves the inert button without a hint.
    TooltipArea(
        tooltip = if (enabled) "Attach content" else null,
        tooltipPlacement = tooltipPlacement
    ) {
        // The caller's modifier goes on the button itself, not on the surrounding tooltip area.
        IconButton(
            enabled = enabled,
            onClick = onClick,
            modifier = modifier,
            icon = GenericImageKeys.add
        )
    }
}
