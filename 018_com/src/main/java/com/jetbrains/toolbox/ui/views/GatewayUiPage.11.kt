package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.geometry.unit

@Composable
private fun CheckboxField(
    field: CheckboxField,
) {
    val labelState by field.textState.collectAsState()
    val checked by field.checkedState.collectAsState()
    val i18nService = LocalI18n.current
    // The checkbox keeps no state of its own: a toggle writes to checkedState, and the collected
    // flow feeds the new value back as checked.
    Checkbox(
        label = labelState.localize(i18nService),
        checked = checked,
        onCheckedChange = {
            field.checkedState.value = it
        },
    )
}

@Composable
private fun <T> DropdownField(
    field: ComboBoxField<T>,
) {
    val labelState by field.labelState.collectAsState()
    val selectedValue by field.selectedValueState.collectAsState()
    val values by field.valuesState.collectAsState()
    val modifiers by field.modifiers.collectAsState()
    val filter by field.filterState.collectAsState()
    // This resolves to the overload taking label, values and filter, not a recursive call. A
    // choice is written to selectedValueState, and the collected flow passes it back as
    // selectedValue.
    DropdownField(
        label = {
            Label(text = labelState.text.localize(LocalI18n.current), modifier = Modifier.padding(vertical = 0.5.unit))
            labelState.icon
        },
        values = values,
        filter = filter,
        modifier = modifiers,
        selectedValue = selectedValue,
        onValueChanged = { field.selectedValueState.value = it }
    )
}
