package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal object KitchenSinkLambda83 {
    @Composable
    operator fun invoke() {
        // Places KitchenSinkLambda82's three buttons in a horizontal zebra, two units apart.
        HorizontalZebra(spacing = 2.unit, content = { with(KitchenSinkLambda82) { invoke() } })
    }
}
