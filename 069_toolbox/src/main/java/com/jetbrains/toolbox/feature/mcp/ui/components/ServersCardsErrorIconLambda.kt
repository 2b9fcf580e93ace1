/*
 * Composable lambda that draws the generic error image as an icon, with the caller's size and
 * tint.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.platform.images.GenericImageKeys

import org.jetbrains.crystal.Icon

/**
 * Parameters run size then tint, so callers must pass them in that order.
 */
internal val ServersCardsErrorIconLambda = @Composable { size: Dp, tint: Color ->
    Icon(
        imageKey = GenericImageKeys.error,
        iconSize = size,
        tint = tint
    )
}
