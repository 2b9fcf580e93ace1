package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.HoverableIcon
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

/**
 * File-private, so changing this affects only sizes used within Tool.kt.
 */
private val AvailableToolActionSize = 2.5.unit

@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.ArrowRight
) {
    val i18n = LocalI18n.current

    // The size is applied after the caller's modifier, so every action box ends up the same size
    // whatever the caller passes.
    Box(
        modifier = modifier.size(AvailableToolActionSize),
    ) {
        // The icon and tooltip are drawn only while hovered; otherwise the box stays empty but
        // keeps its fixed size, so the row layout does not shift on hover.
        if (isHovered) TooltipArea(text = i18n.tr("Show details")) {
            HoverableIcon(imageKey, iconModifier, size = AvailableToolActionSize, imageSize = AvailableToolActionSize)
        }
    }
}
