/*
 * Shows an AutocompleteTextField as a Combobox in a full-width row. It keeps a local copy of the
 * text, selection and composition, and writes text changes back into the field's contentState.
 * Label, weight, suggestions and modifiers are collected from the field's state flows, so the view
 * recomposes when any of them changes. When a parent provides a submit function through
 * LocalSubmitFunction, the keyboard offers a Go action that calls it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.api.ui.components.AutocompleteTextField
import com.jetbrains.toolbox.api.ui.components.FieldModifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.gateway.Combobox
import com.jetbrains.toolbox.ui.components.gateway.ComboboxItem
import com.jetbrains.toolbox.viewmodel.ActionModel
import kotlin.math.ceil

/**
 * Defaults to null, which means no Go action. A parent must provide a callback to enable
 * submitting from the keyboard.
 */
val LocalSubmitFunction = compositionLocalOf<(() -> Unit)?> { null }
@Composable
private fun AutocompleteInputField(field: AutocompleteTextField) {
  val label by field.labelState.collectAsState()
  var textSelection by remember { mutableStateOf(TextRange.Zero) }
  var textComposition by remember { mutableStateOf<TextRange?>(null) }
  // The text survives recreation, starting from the field's current content. Selection and
  // composition are only remembered, so they reset to zero and null.
  var textFieldValue by rememberSaveable { mutableStateOf(field.contentState.value) }

  // Runs on first composition and on every text change, including restored text. It writes to the
  // field only when the values differ, so a matching value causes no extra write.
  LaunchedEffect(textFieldValue) {
    // Only sync back to the field if the text really differs from its content
    if (textFieldValue != field.contentState.value) {
      field.contentState.value = textFieldValue
    }
  }

  val weightState by field.weightState.collectAsState()
  val weight = weightState
  val valuesValue by field.valuesState.collectAsState()
  val modifiers by field.modifiers.collectAsState()

  // A single Error modifier of any kind marks the whole field as in error.
  val isError = modifiers.any { it is FieldModifier.Error }

  val submitForm = LocalSubmitFunction.current
  val keyboardOptions = if (submitForm != null) KeyboardOptions(imeAction = ImeAction.Go) else KeyboardOptions.Default
  // The wrapper is remembered for each submit function, so onGo stays the same lambda across
  // recompositions.
  val onGo = submitForm?.let { submit ->
    remember(submit) { { _: KeyboardActionScope -> submit() } }
  }
  val keyboardActions = if (onGo != null) KeyboardActions(onGo = onGo) else KeyboardActions.Default

  Column(
    Modifier.fillMaxWidth(),
    Arrangement.Top,
    Alignment.Start
  ) {
    Row(
      Modifier.fillMaxWidth(),
      Arrangement.Start,
      Alignment.Top
    ) {
      // Rebuilt on each composition from the three parts that are held separately.
      val fieldValue = TextFieldValue(textFieldValue, textSelection, textComposition)
      // ValueItems become values, with an optional localized group whose action becomes its click
      // handler. MenuItems become actions, and mapNotNull drops any other subtype.
      val menuOptions: List<ComboboxItem> = valuesValue.mapNotNull { option ->
        when (option) {
          is AutocompleteTextField.ValueItem -> {
            ComboboxItem.Value(
              text = option.value,
              group = option.group?.let { groupValue ->
                ComboboxItem.Group(text = groupValue.text.localize(LocalI18n.current), onClick = groupValue.action?.let { action ->
                  ActionModel.fromActionDescription(
                    actionDescription = action,
                    i18n = LocalI18n.current,
                  )
                })
              },
              onDelete = option.onDelete?.let {
                // Remembered for each option. It reads onDelete again when the delete happens.
                remember(option) { { option.onDelete?.run() } }
              },
            )
          }

          is AutocompleteTextField.MenuItem -> ComboboxItem.Action(
            text = option.value.localize(LocalI18n.current),
            onClick = option.onClick,
          )

          else -> null
        }
      }
      // onValueChange also sets contentState directly, so the LaunchedEffect that follows finds no
      // difference and skips its write.
      Combobox(
        value = fieldValue,
        values = menuOptions,
        modifier = weight?.let { Modifier.weight(it) } ?: Modifier,
        label = label.localize(LocalI18n.current),
        isError = isError,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        onValueChange = { newValue: TextFieldValue ->
          textSelection = newValue.selection
          textComposition = newValue.composition
          textFieldValue = newValue.text
          field.contentState.value = newValue.text
        }
      )

      if (weight != null) {
        // For example, a weight of 2.5 gives a ceil of 3.0 and a spacer of weight 0.5. A whole
        // weight such as 2.0 adds no spacer.
        val ceil = ceil(weight)
        // Pad the row up to the next whole weight
        if (ceil > weight) {
          Spacer(Modifier.weight(ceil - weight))
        }
      }
    }
  }
}
