/*
 * Shows a dialog that asks for a parameter key and value, and checks both only when the user
 * presses Save. NewParameterDialog owns four remembered states, two field texts and two check
 * results, and passes them down to the content, so the fields edit the text and show the results
 * that the Save handler writes. Cancel sends null to the view model without any checks. Both
 * results start valid, so no error appears before the first Save.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.dialogs.NewParameterDialogViewModel
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Needs a letter first, then one or more word characters, dots, underscores or hyphens, and a
 * letter, digit or underscore last, so a match has at least 3 characters: "a.b" matches, while
 * "ab" and "ab-" do not.
 */
private val parameterKeyRegexp = "^[A-Za-z][\\w._-]+\\w\$".toRegex()

/**
 * Checks run in order and the first failure wins, so a blank key reports emptiness rather than
 * length.
 */
private fun validateKey(key: String) = when {
  key.isBlank() -> ValidationResult(false, "Key cannot be empty")
  key.length < 3 -> ValidationResult(false, "Key must be at least 3 characters long")
  !key.matches(parameterKeyRegexp) -> ValidationResult(false, "Key must begin with a letter and may only contain alphanumeric characters, hyphens, dots and underscores")
  else -> ValidationResult(true)
}

private fun validateValue(value: String) = when {
  value.isBlank() -> ValidationResult(false, "Value cannot be empty")
  else -> ValidationResult(true)
}

@Composable
fun NewParameterDialog(model: NewParameterDialogViewModel) {
  val i18n = LocalI18n.current
  val parameterKeyState = remember { mutableStateOf(TextFieldValue("")) }
  val keyValidationState = remember { mutableStateOf(ValidationResult(true)) }
  val parameterValueState = remember { mutableStateOf(TextFieldValue("")) }
  val parameterValidationState = remember { mutableStateOf(ValidationResult(true)) }

  val saveText = i18n.tr("Save")
  val cancelText = i18n.tr("Cancel")
  ConfirmationDialog(
    okText = saveText,
    cancelText = cancelText,
    title = {
      Text(
        prefixedDialogTitle(
          model.providerName,
          model.title.localize(i18n)
        )
      )
    },
    onAnswer = remember(model) {
      { accepted: Boolean ->
        if (accepted) {
          // The value is trimmed before the check, so an entry of only spaces counts as empty.
          val valueText = parameterValueState.value.text.trim()
          // The key is checked as typed, so leading or trailing spaces fail the pattern, but the
          // key that is sent is trimmed.
          keyValidationState.value = validateKey(parameterKeyState.value.text)
          parameterValidationState.value = validateValue(valueText)
          // Only when both checks pass is the pair sent; otherwise nothing is sent and the failed
          // results appear under their fields.
          if (keyValidationState.value.valid && parameterValidationState.value.valid) model.answer.invoke(parameterKeyState.value.text.trim() to valueText)
        } else {
          model.answer.invoke(null)
        }
      }
    }
  ) {
    Spacer(Modifier.height(2.unit))
    VerticalZebra(gap = 2.unit) {
      NewParameterDialogContent(
        keyText = parameterKeyState,
        keyValidationState = keyValidationState,
        valueText = parameterValueState,
        valueValidationState = parameterValidationState,
      )
    }
  }
}

/**
 * A field's check: [message] says what is wrong when it is not [valid].
 */
private data class ValidationResult(val valid: Boolean, val message: String? = null)

/**
 * The key and value fields, each with the message of its last failed check under it.
 */
@Composable
private fun NewParameterDialogContent(
  keyText: MutableState<TextFieldValue>,
  keyValidationState: MutableState<ValidationResult>,
  valueText: MutableState<TextFieldValue>,
  valueValidationState: MutableState<ValidationResult>,
) {
  val i18n = LocalI18n.current
  ValidatedInput(keyText, keyValidationState.value, i18n.tr("Key"))
  ValidatedInput(valueText, valueValidationState.value, i18n.tr("Value"))
}

@Composable
private fun ValidatedInput(text: MutableState<TextFieldValue>, validation: ValidationResult, label: String) {
  Column {
    // Typing changes only the text, so an error mark stays until the next Save rechecks the field.
    Input(text.value, onValueChange = { text.value = it }, label = label, isError = !validation.valid)
    // The message shows only for a failed check that carries one.
    validation.message?.takeIf { !validation.valid }?.let { Text(it, color = CrystalPalette.Statuses.red.current) }
  }
}
