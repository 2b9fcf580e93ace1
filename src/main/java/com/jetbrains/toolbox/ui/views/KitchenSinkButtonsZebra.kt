package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal object KitchenSinkButtonsZebra {
    @Composable
    operator fun invoke() {
        // Places KitchenSinkButtons's three buttons in a horizontal zebra, two units apart.
        HorizontalZebra(spacing = 2.unit, content = { with(KitchenSinkButtons) { invoke() } })
    }
}
