/*
 * Composable lambda that shows a circular progress spinner sized and coloured by its caller.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal val ServersCardsSpinnerLambda = @Composable { size: Dp, color: Color ->
    CircularProgressIndicator(
        modifier = Modifier.size(size),
        color = color,
        strokeWidth = 1.dp
    )
}
