/*
 * Shows two dropdown selects and a menu side by side in one row. Each select keeps its chosen
 * value in remembered state and updates it through onItemSelected, so the choice survives
 * recomposition. The menu's items do nothing when clicked.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import androidx.compose.material.Text
import org.jetbrains.crystal.selectItems
import org.jetbrains.crystal.geometry.unit

internal object KitchenSinkComposable48 {
    @Composable
    fun RowScope.Component() {
        // Children are centred vertically, with a fixed 2.unit gap between the two selects and the
        // menu.
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(2.unit)) {
            val items = listOf(
                SelectItem("Select", "select"), SelectItem("Item 1", "1"), SelectItem("Item 2", "2"),
                SelectItem("Item 3", "3")
            )
            // remember keeps the state across recompositions; it starts at "select", the value of
            // the leading placeholder item.
            var selectedValue by remember { mutableStateOf(items[0].value) }
            // Assigning the picked value in the callback changes state, which recomposes the row
            // so the Select shows the new choice.
            Select(items, selectedValue, onItemSelected = { selectedValue = it })
            // Builds the second select's options: a placeholder item, two titled sections of three
            // items each, and a final section with no title.
            val sectionedSelect = selectItems {
                item("Select with sections", "select")
                section("First section") {
                    item("Item 1.1", "1.1")
                    item("Item 1.2", "1.2")
                    item("Item 1.3", "1.3")
                }
                section("Second section") {
                    item("Item 2.1", "2.1")
                    item("Item 2.2", "2.2")
                    item("Item 2.3", "2.3")
                }
                section {
                    item("Headerless section item", "headerless section item")
                }
            }
            // Initial selection is the first selectable item, skipping section entries
            var selectedSectionedValue by remember { mutableStateOf(sectionedSelect.filterIsInstance<SelectItem<String>>().first().value) }
            Select(
                sectionedSelect,
                selectedSectionedValue,
                onItemSelected = { selectedSectionedValue = it })
            // Every onClick is an empty lambda, so choosing these items has no effect.
            val menuItems = listOf(
                MenuItem("Menu item 1", onClick = {}),
                MenuItem("Menu item 2", onClick = {}),
                MenuItem("Menu item 3", onClick = {}),
            )
            Menu(items = menuItems) {
                Text("menu")
            }
        }
    }
}
