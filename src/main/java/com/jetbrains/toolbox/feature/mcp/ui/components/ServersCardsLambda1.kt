package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Progress spinner drawn at the given size and tint.
 */
internal val ServersCardsLambda1: @Composable (Dp, Color) -> Unit = { modifier: Dp, color: Color ->
    CircularProgressIndicator(
        modifier = Modifier.size(modifier),
        color = color,
        strokeWidth = 1.dp
        )
}
