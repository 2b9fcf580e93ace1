/*
 * Builds a column of three parts: a single layer from kitchenSinkLambda87, then
 * kitchenSinkLambda90 inside a VerticalZebra with halfPad 1.unit, then a single layer from
 * kitchenSinkLambda92; kitchenSinkLambda94 wraps this column in another VerticalZebra.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.ui.components.gateway.Layer
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal val kitchenSinkLambda93: @Composable ColumnScope.() -> Unit =
    {
        Layer(
            singleLayer = true,
            content = kitchenSinkLambda87,
        )
        VerticalZebra(
            halfPad = 1.unit,
            content = kitchenSinkLambda90,
        )
        Layer(
            singleLayer = true,
            content = kitchenSinkLambda92,
        )
    }
