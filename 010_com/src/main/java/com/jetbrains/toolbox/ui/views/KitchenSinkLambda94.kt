package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Wraps the whole lambda93 column in VerticalZebra with halfPad 2.unit.
 */
internal val kitchenSinkLambda94: @Composable RowScope.() -> Unit =
    {
        VerticalZebra(
            halfPad = 2.unit,
            content = kitchenSinkLambda93,
        )
    }
