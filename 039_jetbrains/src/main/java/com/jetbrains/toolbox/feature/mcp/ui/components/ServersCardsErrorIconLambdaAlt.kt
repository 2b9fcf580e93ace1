/*
 * Renders the same generic error icon as ServersCardsErrorIconLambda, with the same size and tint
 * parameters.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.Icon

/**
 * Calls to ServersCardsErrorIconLambdaAlt(size, tint) go through invoke.
 */
internal object ServersCardsErrorIconLambdaAlt {
    @Composable
    operator fun invoke(size: Dp, tint: Color) {
        Icon(GenericImageKeys.error, size = size, tint = tint)
    }
}
