/*
 * Places the loader samples as the right-hand content of a horizontal zebra with a mark width of
 * two units.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.geometry.unit

@Composable
fun RowScope.KitchenSinkLoaderZebra() {
    HorizontalZebra(
        markWidth = 2.unit,
        rightContent = {
            KitchenSinkLoaders()
        }
    )
}
