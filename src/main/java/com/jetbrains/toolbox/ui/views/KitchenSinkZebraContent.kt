/*
 * Demo section that reuses the connection-status list inside VerticalZebra, passing 1.unit. The
 * content lambda must supply the ColumnScope receiver that the list requires.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Section for demo purposes.
 */
@Composable
fun RowScope.KitchenSinkZebraContent() {
  VerticalZebra(1.unit) {
    KitchenSinkConnectionStatusesContent()
  }
}
