/*
 * Shows two checkboxes side by side in a HorizontalZebra with a gap of 2.unit. Both read one
 * remembered boolean that starts false, and only the first checkbox writes to it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

object KitchenSinkLambda18 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // remember keeps this state across recompositions, so a toggle is not lost when the function
    // runs again.
    val checkboxState = remember { mutableStateOf(false) }
    HorizontalZebra(
        gap = 2.unit,
        content = {
          Checkbox(
              text = "Checkbox",
              checked = checkboxState.value,
              onCheckedChange = { checkboxState.value = it })
          // Shares the state above but never changes it
          Checkbox(
              text = "Checkbox disabled",
              checked = checkboxState.value,
              onCheckedChange = {},
              enabled = false)
        })
  }
}
