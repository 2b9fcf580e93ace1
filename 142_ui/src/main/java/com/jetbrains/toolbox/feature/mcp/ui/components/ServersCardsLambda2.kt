package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

/**
 * Error icon drawn at the given size and tint.
 */
internal val ServersCardsLambda2: @Composable (Dp, Color) -> Unit = { size: Dp, color: Color ->
    Icon(
        key = GenericImageKeys.error,
        size = size,
        tint = color,
        )
}
