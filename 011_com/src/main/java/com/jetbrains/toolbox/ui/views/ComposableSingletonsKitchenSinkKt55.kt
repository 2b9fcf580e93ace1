/*
 * Lays out three controls in one row, spaced 2 units apart and centred vertically: a flat Select,
 * a Select built with sections, and a Menu anchored on a button. Each Select keeps its chosen
 * value in remembered state, passes that value back in as selectedValue and overwrites it from
 * onItemSelected, so the control shows whatever was picked last. The menu entries have empty
 * actions.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.selectItems

@Suppress("FunctionName", "ktlint:standard:function-naming")
internal object ComposableSingletonsKitchenSinkKt55 {
    val lambda_56: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(2.unit),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val selectItemList = listOf(
                SelectItem("Select", "select"),
                SelectItem("Item 1", "1"),
                SelectItem("Item 2", "2"),
                SelectItem("Item 3", "3"),
            )
            // remember keeps this state across recompositions, so rebuilding the list each time
            // does not reset the choice; it starts as "select", the value of the first item.
            val selectedValueState = remember { mutableStateOf(selectItemList[0].value) }

            // Writing the picked value into state causes a recomposition, which passes the new
            // value back in as selectedValue.
            Select(
                items = selectItemList,
                selectedValue = selectedValueState.value,
                onItemSelected = { selectedValueState.value = it },
            )

            // The builder output can hold entries other than SelectItem, which is why the initial
            // value below is found with filterIsInstance.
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
                // This section has no title argument, unlike the two above it.
                section {
                    item("Headerless section item", "headerless section item")
                }
            }
            // Section headers are skipped; the first selectable item is the initial value
            val selectedSectionedValueState = remember { mutableStateOf(sectionedSelect.filterIsInstance<SelectItem<String>>().first().value) }

            Select(
                items = sectionedSelect,
                selectedValue = selectedSectionedValueState.value,
                onItemSelected = { selectedSectionedValueState.value = it },
            )

            val menuItems = listOf(
                MenuItem("Menu item 1") {},
                MenuItem("Menu item 2") {},
                MenuItem("Menu item 3") {},
            )

            // The trailing lambda provides the content the menu is attached to, here a button
            // labelled "Open menu".
            Menu(menuItems) {
                Button("Open menu")
            }
        }
    }
}
