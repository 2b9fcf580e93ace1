/*
 * Renders an Island in a row with an animated border, using KitchenSinkComposables.lambda47 as its
 * content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius

internal object KitchenSinkLambda54 {
    /**
     * The border gets the IslandCornerRadius value, imported under a lowercase alias.
     */
    @Composable
    fun RowScope.Content() = Island(
        modifier = Modifier.animatedBorder(islandCornerRadius),
        content = KitchenSinkComposables.lambda47,
    )
}
