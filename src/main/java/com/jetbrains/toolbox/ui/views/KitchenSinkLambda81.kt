/*
 * Stacks KitchenSinkLambda80's four status entries in a vertical zebra, one unit apart, inside the
 * caller's row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

internal object KitchenSinkLambda81 {
    @Composable
    operator fun RowScope.invoke() {
        // with puts KitchenSinkLambda80 in scope so its invoke extension can be called.
        VerticalZebra(spacing = 1.unit, content = { with(KitchenSinkLambda80) { invoke() } })
    }
}
