/*
 * Renders a RichComboBoxField as a full-width SearchCombobox. It reads the field's label,
 * selection, values and search label from its state flows, then maps each value into a combobox
 * item. When the combobox reports a query, the selection is written back into the field's
 * selected-value state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.SearchCombobox
import com.jetbrains.toolbox.ui.components.gateway.SearchComboboxItem

// Deprecated dropdown field that lays out a search combobox from the field's label,
// selected value, values and search label.
@Deprecated(message = "Use RichDropdownFieldV2", level = DeprecationLevel.WARNING)
@Composable
private fun <T> RichDropdownField(field: RichComboBoxField<T>) {
    val i18n = LocalI18n.current
    // Each collected state triggers recomposition when its flow emits, so the combobox is rebuilt
    // from current values.
    val label by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val searchLabel by field.searchLabelState.collectAsState()
    // A null selection yields an empty initial item text.
    val selected = selectedValue?.toString() ?: ""
    val labelText = label.localize(i18n)
    val searchLabelText = searchLabel
    // Item text is the value's toString, or null for a null value; onSearch matches against this
    // same text.
    val searchComboboxItems = values.map { value ->
        SearchComboboxItem(value.label.localize(i18n), value.value?.toString(), value.content)
    }
    // Picks the value whose text matches the chosen item
    val onSearch = { query: String ->
        values.firstOrNull { it.value?.toString() == query }?.let { field.selectedValueState.value = it.value }
        Unit
    }
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth()
        ) {
            // If several values share the same text, the first wins; a query matching none leaves
            // the selection unchanged.
            SearchCombobox(
                label = labelText,
                initialItemText = selected,
                items = searchComboboxItems,
                searchLabel = searchLabelText,
                onSearch = onSearch
            )
        }
    }
}
