/*
 * Renders a RichComboBoxFieldV2 as a SearchCombobox, reading the field's label, selection, values
 * and search label as Compose state and sending search input back to the field.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem

// Shows the field's label, selected value and values in a searchable combobox.
@Composable
private fun <T> RichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
    val i18n = LocalI18n.current
    // Each collectAsState call recomposes this view when its flow emits, so the combobox follows
    // the field.
    val label by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val searchLabel by field.searchLabelState.collectAsState()

    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth()) {
            // A null selection is passed as an empty string rather than null.
            val checkValue = selectedValue?.toString() ?: ""

            // Item labels are localized and item values turned into strings, with a null value
            // kept null; each query goes to setSearch along with the values from this composition.
            SearchCombobox(
                label.localize(i18n),
                checkValue,
                values.map { SearchComboboxItem(it.label.localize(i18n), it.value?.toString(), it.content) },
                searchLabel.localize(i18n),
                { field.setSearch(values, it) }
            )
        }
    }
}
