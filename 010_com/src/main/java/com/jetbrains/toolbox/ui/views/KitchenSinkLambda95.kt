/*
 * Lays out eleven kitchen-sink samples in a column, each passed as the content of its own
 * Component call, in the order written here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * The last entry, kitchenSinkLambda94, puts the layered column of kitchenSinkLambda93 inside a
 * VerticalZebra with halfPad 2.unit. Reordering these calls reorders the samples, and a new sample
 * needs its own Component call.
 */
internal val kitchenSinkLambda95: @Composable ColumnScope.() -> Unit =
    {
        Component(
            content = kitchenSinkLambda65,
        )
        Component(
            content = kitchenSinkLambda67,
        )
        Component(
            content = kitchenSinkLambda73,
        )
        Component(
            content = kitchenSinkLambda74,
        )
        Component(
            content = kitchenSinkLambda78,
        )
        Component(
            content = kitchenSinkLambda79,
        )
        Component(
            content = kitchenSinkLambda80,
        )
        Component(
            content = kitchenSinkLambda82,
        )
        Component(
            content = kitchenSinkLambda83,
        )
        Component(
            content = kitchenSinkLambda85,
        )
        Component(
            content = kitchenSinkLambda94,
        )
    }
