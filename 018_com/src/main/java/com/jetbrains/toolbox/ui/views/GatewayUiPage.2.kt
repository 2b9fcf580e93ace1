/*
 * Draws one form field in Compose by dispatching on the field's runtime type. Most types are
 * passed to their own composables. Action links, radio groups and account dropdowns are built
 * inline from state flows that are collected, so the UI recomposes when those flows emit. Labels
 * are localized through the composition-local i18n, and an unrecognized type is logged and draws
 * nothing.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.jetbrains.toolbox.api.ui.components.AccountDropdownField
import com.jetbrains.toolbox.api.ui.components.ActionLinkField
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.CheckboxField
import com.jetbrains.toolbox.api.ui.components.ComboBoxField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RadioButtonGroupField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.RowGroup
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField
import com.jetbrains.toolbox.api.ui.components.UiField
import com.jetbrains.toolbox.api.ui.components.ValidationErrorField
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.tinylog.kotlin.Logger

// Picks the composable that draws each kind of form field.
@Composable
private fun GatewayUiFormFieldBody(field: UiField) {
    // The composition local can only be read in composable scope, so it is read once here for the
    // branches that localize labels.
    val i18n = LocalI18n.current
    // Kotlin tests the branches in order and the first match wins, so a type that matches two
    // branches uses the earlier one.
    when(field) {
        is TextField -> VerifiedTextField(field)
        is AutocompleteTextField -> AutocompleteInputField(field)
        is CheckboxField -> CheckboxField(field)
        is ComboBoxField -> DropdownField(field)
        is LabelField -> GwLabel(field) {}
        is LinkField -> GwLink(field) {}
        is ActionLinkField -> {
            // The collected action supplies both the link text and the click handler, so the click
            // runs the action from the latest composition.
            val action by field.actionState.collectAsState()
            Link(
                action.label.localize(i18n),
                onClick = {
                    action.run()
                }
            )
        }
        is RadioButtonGroupField -> {
            // Each label's list index becomes its item id, so selection is by position. With
            // labels A and B, clicking B calls selectItem(1).
            val availableLabels by field.labelsState.collectAsState()
            val selectedIndex by field.selectedIndexState.collectAsState()
            RadioButtonGroup(
                items = availableLabels.mapIndexed { index, labelContent ->
                    RadioItem(
                        itemId = index,
                        text = { Text(labelContent.localize(i18n)) }
                    )
                },
                selectedItem = selectedIndex,
                onSelect = { newSelection: Int -> field.selectItem(newSelection) }
            )
        }
        is CallToActionField -> CallToAction(field)
        is RowGroup -> RowGroup(field.fields)
        is AccountDropdownField -> {
            val text by field.labelState.collectAsState()
            // The log-out callback is itself state, and the wrapping lambda invokes whichever
            // function was collected most recently.
            val onLogOut by field.onLogOutRequestState.collectAsState()
            AccountDropdown(
                text.localize(i18n),
                { onLogOut() }
            )
        }
        is ValidationErrorField -> ValidationError(field)
        is RichComboBoxField<*> -> RichDropdownField(field)
        is RichComboBoxFieldV2<*> -> RichDropdownFieldV2(field)
        is SectionField -> Section(field)
        else -> Logger.error("Unknown form field: $field")
    }
}
