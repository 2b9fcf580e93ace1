/*
 * Fills a row with a HorizontalZebra sized at 4 units. It holds one blue LoadingIndicator of
 * radius 8 that completes its animation in 1000 ms and shows at most 8 items.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import org.jetbrains.crystal.LoadingIndicator
import org.jetbrains.crystal.geometry.getSize
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal val HorizontalZebraRowContent: @Composable RowScope.() -> Unit = {
    HorizontalZebra(
        unitSize = 4.unit,
        content = {
            LoadingIndicator(
                radius = getSize(8.toFloat()),
                timeToCompleteAnimationMillis = 1000,
                color = Color.Blue,
                maxVisibleItems = 8
            )
        }
    )
}
