/*
 * Draws an indeterminate circular progress spinner using the caller's size and color. It has the
 * same size-and-tint invoke signature as the error icon objects.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object ServersCardsSizeTintLambda {
    @Composable
    operator fun invoke(size: Dp, tint: Color) {
        CircularProgressIndicator(
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = 1.0.dp
        )
    }
}
