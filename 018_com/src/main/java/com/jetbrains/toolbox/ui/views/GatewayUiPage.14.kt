/*
 * Renders toolbox API field models as Compose widgets. Each composable subscribes to the model's
 * state flows with collectAsState, so it recomposes whenever the model changes. User edits are
 * written back into the same model state: text content for text fields, the chosen value for combo
 * boxes. Text fields keep a local editor value that is kept in step with the model, and their
 * keyboard action calls the form submit taken from LocalSubmitForm. Sections show their child
 * fields only while expanded, and clicking the title toggles them.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.CallToActionField
import com.jetbrains.toolbox.api.ui.components.LabelField
import com.jetbrains.toolbox.api.ui.components.LabelStyleType
import com.jetbrains.toolbox.api.ui.components.LinkField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxField
import com.jetbrains.toolbox.api.ui.components.RichComboBoxFieldV2
import com.jetbrains.toolbox.api.ui.components.SectionField
import com.jetbrains.toolbox.api.ui.components.TextField as TextFieldModel
import com.jetbrains.toolbox.ui.navigation.Navigator

/**
 * Leaves the current page by delegating to the navigator's back navigation.
 */
private fun closePage(navigator: Navigator) {
  navigator.back()
}

@Composable
private fun CallToAction(field: CallToActionField) {
  val text by field.textState.collectAsState()
  val action by field.actionState.collectAsState()

  // The click lambda reads action when the click happens, so it runs whatever action the model
  // holds at that moment.
  Button(
    isPrimary = true,
    text = text,
    onClick = {
      action.run()
    }
  )
}

@Composable
private fun GwLabel(field: LabelField, content: @Composable RowScope.() -> Unit) {
  val label by field.labelState.collectAsState()
  val style by field.styleState.collectAsState()

  // The caller's content sits after the label in the same row, so callers can add widgets to the
  // right of the label.
  Row {
    Label(
      text = label,
      style = style
    )
    content()
  }
}

@Composable
private fun GwLink(field: LinkField, content: @Composable RowScope.() -> Unit) {
  val label by field.labelState.collectAsState()
  val url by field.urlState.collectAsState()

  // As with GwLabel, the caller's trailing content follows the link in the same row.
  Row {
    Link(
      text = label,
      url = url
    )
    content()
  }
}

@Composable
private fun VerifiedTextField(field: TextFieldModel) {
  val modifiers by field.fieldModifiersState.collectAsState()
  val label by field.labelState.collectAsState()
  // The remembered TextFieldValue keeps cursor and selection across recompositions. It is seeded
  // once from the model's current content, and later changes arrive through rawTextField.
  var textFieldValue: TextFieldValue by remember { mutableStateOf(TextFieldValue(field.contentState.value)) }
  val rawTextField by field.contentState.collectAsState()
  val weightState by field.weightState.collectAsState()
  val placeholder by field.placeholderState.collectAsState()
  val autoFocus by field.autoFocusState.collectAsState()
  val textType by field.typeState.collectAsState()
  val submitForm = LocalSubmitForm.current

  // Keep the local editor value in step with content changed from outside.
  if (rawTextField != textFieldValue.text) {
    // Only the text is replaced, and the rest of the editor value is kept. Edits made in this
    // field already set both values in onValueChange, so the texts match and typing is never
    // overwritten here.
    textFieldValue = textFieldValue.copy(text = rawTextField)
  }

  Row {
    // A weight is applied only when the model supplies one. When it is null, the plain Modifier
    // leaves the width to the defaults.
    Column(modifier = weightState?.let { Modifier.weight(it) } ?: Modifier) {
      TextField(
        label = label,
        value = textFieldValue,
        onValueChange = {
          textFieldValue = it
          field.contentState.value = it.text
        },
        placeholder = placeholder,
        autoFocus = autoFocus,
        fieldModifiers = modifiers,
        textType = textType,
        keyboardActions = KeyboardActions { submitForm() }
      )
    }
  }
}

@Composable
private fun Section(field: SectionField) {
  val expandedValue by field.expandedState.collectAsState()
  val content by field.contentState.collectAsState()
  val title by field.titleState.collectAsState()

  VerticalDivider()
  // The whole title row is clickable. toggle() changes expandedState, which shows or hides the
  // children below.
  Label(
    modifier = Modifier.clickable { field.toggle() }.fillMaxWidth(),
    text = title,
    style = LabelStyleType.Bold
  )

  // While collapsed, the children are not composed at all. When expanded, each child renders
  // itself at full width.
  if (expandedValue) {
    content.forEach {
      it.Content(modifier = Modifier.fillMaxWidth())
    }
  }
}

@Composable
private fun <T> RichDropdownField(field: RichComboBoxField<T>) {
  val label by field.labelState.collectAsState()
  val selectedValue by field.selectedValueState.collectAsState()
  val values by field.valuesState.collectAsState()
  val searchLabel by field.searchLabelState.collectAsState()
  // A null label stays null through the safe call.
  Combobox(
    label = label?.toStringOrNull(),
    selectedItem = selectedValue.toString(),
    items = values.map { value ->
      RichComboboxItem(
        value = value.title, description = value.caption
      )
    },
    searchLabel = searchLabel,
    onItemSelected = { text ->
      // The selected entry is matched back to its value by the value's string form.
      field.selectedValueState.value = values.first { it.value.toString() == text }.value
    }
  )
}

@Composable
private fun <T> RichDropdownFieldV2(field: RichComboBoxFieldV2<T>) {
  val label by field.labelState.collectAsState()
  val selectedValue by field.selectedValueState.collectAsState()
  val values by field.valuesState.collectAsState()
  val searchLabel by field.searchLabelState.collectAsState()
  Combobox(
    label = label?.toStringOrNull(),
    selectedItem = selectedValue.toString(),
    items = values.map { value ->
      RichComboboxItem(
        value = value.title, description = value.caption
      )
    },
    searchLabel = searchLabel?.toStringOrNull(),
    onItemSelected = { text ->
      // The selected entry is matched back to its value by the value's string form.
      field.selectedValueState.value = values.first { it.value.toString() == text }.value
    }
  )
}
