/*
 * Shows a group of three radio items and keeps the selected item's value in remembered state. Each
 * click replaces that state with the clicked item's value.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.ui.WARNING_TEXT_COLOR
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem

object KitchenSinkLambda19 {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // The list is rebuilt on every recomposition. Item 2 gets the color read from
    // WARNING_TEXT_COLOR.current, and item 3 is disabled.
    val radioButtonGroup = listOf<RadioItem>(
      RadioItem("Item 1", "1", "Item 1 description"), RadioItem("Item 2", "2", "Item 2 description",
          WARNING_TEXT_COLOR.current),
      RadioItem("Item 3 disabled", "3", "Item 3 description",
          enabled = false))
    // The first item is selected initially
    val radioButtonGroupState = remember{ 
      mutableStateOf(radioButtonGroup.get(0).value)
    }
    RadioButtonGroup(items = radioButtonGroup,
        selectedItem = radioButtonGroupState.value, 
        onRadioItemClicked = { radioButtonGroupState.value = it })
  }
}
