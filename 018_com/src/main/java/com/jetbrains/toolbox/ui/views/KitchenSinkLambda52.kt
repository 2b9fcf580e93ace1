/*
 * Renders an Island in a row, taking its content from KitchenSinkComposables.lambda45.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Island

internal object KitchenSinkLambda52 {
    @Composable
    fun RowScope.Content() = Island(content = KitchenSinkComposables.lambda45)
}
