/*
 * Renders a HorizontalZebra layout in a row, passing 2.unit first and
 * KitchenSinkComposables.lambda49 as content.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal object KitchenSinkLambda57 {
    @Composable
    fun RowScope.Content() = HorizontalZebra(2.unit, content = KitchenSinkComposables.lambda49)
}
