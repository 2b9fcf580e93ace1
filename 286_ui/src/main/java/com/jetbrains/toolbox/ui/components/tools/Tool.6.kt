/*
 * Renders a fixed-size action slot that, only while the caller reports hover, holds a "Show
 * details" tooltip around ToolActionTooltipContent. The caller owns the hover state, and the slot
 * keeps its size when empty.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedRow

/**
 * Shared width and height of the action slot, 2.5 units in the crystal geometry scale.
 */
private val AvailableToolActionSize = 2.5.unit

@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.arrowRight
) {
    val i18n = LocalI18n.current

    // The size sits on the outer box regardless of hover, so showing or hiding the tooltip never
    // shifts the surrounding row.
    Box(
        modifier = modifier.size(AvailableToolActionSize),
    ) {
        // The tooltip text goes through i18n.tr each composition.
        if (isHovered) TooltipArea(tooltip = i18n.tr("Show details")) {
            ToolActionTooltipContent(imageKey, iconModifier)
        }
    }
}
