package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Wraps the whole lambda93 column in VerticalZebra with halfPad getUnit(2).
 */
internal val kitchenSinkLambda94: @Composable RowScope.() -> Unit =
    {
        VerticalZebra(
            halfPad = getUnit(2),
            content = kitchenSinkLambda93,
        )
    }
