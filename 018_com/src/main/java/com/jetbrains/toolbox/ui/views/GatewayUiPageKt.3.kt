/*
 * Unwraps the Compose State holders behind the autocomplete, checkbox and dropdown fields into
 * plain values, and writes user edits back into MutableState holders. When these reads run during
 * composition, each one subscribes the caller to later changes of that holder. Only the keyboard
 * and checkbox handlers are remembered, keyed on the field instance. The autocomplete value-change
 * path updates local selection, composition and text before pushing the text to the field.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField.FilterOptions
import com.jetbrains.toolbox.api.ui.components.ComboBoxField.Label
import com.jetbrains.toolbox.api.ui.components.ComboBoxField.LabelledValue
import com.jetbrains.toolbox.api.ui.components.FieldModifier

private fun getAutocompleteLabel(label: State<LocalizableString>): LocalizableString {
    return label.value
}

private fun getAutocompleteSelection(textSelection: MutableState<TextRange>): TextRange {
    return textSelection.value
}

private fun setAutocompleteSelection(textSelection: MutableState<TextRange>, selection: TextRange) {
    textSelection.value = selection
}

private fun getAutocompleteComposition(textComposition: MutableState<TextRange?>): TextRange? {
    return textComposition.value
}

private fun setAutocompleteComposition(textComposition: MutableState<TextRange?>, composition: TextRange?) {
    textComposition.value = composition
}

private fun getAutocompleteText(textFieldValue: MutableState<String>): String {
    return textFieldValue.value
}

private fun setAutocompleteText(textFieldValue: MutableState<String>, text: String) {
    textFieldValue.value = text
}

private fun getAutocompleteWeight(weightState: State<Float?>): Float? {
    return weightState.value
}

private fun getAutocompleteValues(availableValues: State<List<AutocompleteTextField.AutocompleteItem>?>): List<AutocompleteTextField.AutocompleteItem>? {
    return availableValues.value
}

private fun getFieldModifiers(fieldModifiers: State<List<FieldModifier>>): List<FieldModifier> {
    return fieldModifiers.value
}

/**
 * Keying remember on the field means the Done action is rebuilt only when a different field
 * instance arrives, so it keeps calling the submitForm captured when that field was first
 * remembered.
 */
@Composable
private fun getAutocompleteKeyboardActions(field: AutocompleteTextField, submitForm: () -> Unit): KeyboardActions {
    return remember(field) {
        KeyboardActions(onDone = {
            submitForm()
        })
    }
}

private fun getCheckboxLabel(label: State<LocalizableString>): LocalizableString {
    return label.value
}

private fun getCheckboxValue(value: State<Boolean>): Boolean {
    return value.value
}

/**
 * The lambda writes straight into field.checkedState, so the field owns the checked value and
 * getCheckboxValue reads the result back; remembering per field keeps the same lambda instance
 * across recompositions.
 */
@Composable
private fun getCheckboxValueChangeHandler(field: CheckboxField): (Boolean) -> Unit {
    return remember(field) {
        { field.checkedState.value = it }
    }
}

private fun getDropdownLabel(label: State<Label>): Label {
    return label.value
}

/**
 * The T : Any bound keeps the option type non-null, so a null here can only come from the state
 * holder itself, and it is returned unchanged.
 */
private fun <T : Any> getDropdownValue(value: State<T?>): T? {
    return value.value
}

private fun <T : Any> getDropdownOptions(options: State<List<LabelledValue<T>>?>): List<LabelledValue<T>>? {
    return options.value
}

private fun getDropdownFilterOptions(filterOptions: State<FilterOptions?>): FilterOptions? {
    return filterOptions.value
}

private fun getDropdownfieldModifiers(fieldModifiers: State<List<FieldModifier>>): List<FieldModifier> {
    return fieldModifiers.value
}

/**
 * The dropdown height lives in a local MutableState of Dp, read and written only through this
 * getter and the setter below.
 */
private fun getMaxDropdownHeight(maxHeight: MutableState<Dp>): Dp {
    return maxHeight.value
}

private fun setMaxDropdownHeight(maxHeight: MutableState<Dp>, height: Dp) {
    maxHeight.value = height
}

/**
 * Unlike the other accessors this one and its setter are internal, so other files in the module
 * can read and replace the whole TextFieldValue, selection included.
 */
internal fun getFilterValue(filterValue: MutableState<TextFieldValue>): TextFieldValue {
    return filterValue.value
}

internal fun setFilterValue(filterValue: MutableState<TextFieldValue>, value: TextFieldValue) {
    filterValue.value = value
}

private fun getValidationError(errorMessage: State<LocalizableString?>): LocalizableString? {
    return errorMessage.value
}

// Mirrors the edited text, selection and composition locally and pushes the text to the field.
private fun onAutocompleteValueChange(
    field: AutocompleteTextField,
    textSelection: MutableState<TextRange>,
    textComposition: MutableState<TextRange?>,
    textFieldValue: MutableState<String>,
    newValue: TextFieldValue,
) {
    // Only the text reaches field.contentState; for example typing "ab" with the cursor at the end
    // stores selection TextRange(2) locally and pushes just "ab" to the field.
    setAutocompleteSelection(textSelection, newValue.selection)
    setAutocompleteComposition(textComposition, newValue.composition)
    setAutocompleteText(textFieldValue, newValue.text)
    field.contentState.value = newValue.text
}
