package com.jetbrains.toolbox.ui.page.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.Dp

import com.jetbrains.app.desktop.compose.getUnit

import org.jetbrains.crystal.islandShape

/**
 * Page chrome values shared across pages; every size goes through getUnit and the shape comes from
 * islandShape.
 */
object PageChromeDefaults {
    val contentPadding: PaddingValues = PaddingValues(getUnit(3))
    val contentGap: Dp = getUnit(2)
    val maxContentWidth: Dp = getUnit(117.25)
    val shape: RoundedCornerShape = islandShape
}
