/*
 * Composables for editing and displaying user arguments: a list of command-line arguments and a
 * map of environment variables, each value a UserArgumentRequest. The section composables stack
 * their rows in a VerticalZebra and pass the shared state list or map, plus the enabled and
 * showSecrets flags, on to content builders. The "new entry" composables keep their text-field
 * state in remember, so typed text survives recomposition. They hand that state and an add
 * callback to AddValueButtons, which receives the request to add.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun ArgumentsSection(
  arguments: SnapshotStateList<UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean,
) {
  VerticalZebra(1.unit) {
    argumentsSectionContent(arguments, enabled, showSecrets)
  }
}

@Composable
private fun NewCommandLineArgument(arguments: SnapshotStateList<UserArgumentRequest>, enabled: Boolean) {
  val valueState = remember { mutableStateOf(TextFieldValue("")) }
  ValueInput(valueState, enabled)

  // Keyed on arguments, so the add callback is rebuilt only when a different list instance is
  // passed in, not on every recomposition.
  val onAdd = remember(arguments) {
    { request: UserArgumentRequest -> newCommandLineArgumentOnAdd(arguments, request) }
  }

  AddValueButtons(valueState, enabled, onAdd)
}

@Composable
private fun EnvironmentVariablesSection(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean
) {
  VerticalZebra(1.unit) {
    environmentVariablesSectionContent(env, enabled, showSecrets)
  }
}

@Composable
private fun NewEnvironmentVariable(
  env: SnapshotStateMap<String, UserArgumentRequest>, enabled: Boolean,
) {
  val variableNameState = remember { mutableStateOf(TextFieldValue("")) }
  val valueState = remember { mutableStateOf(TextFieldValue("")) }

  HorizontalZebra(1.unit) {
    newEnvironmentVariableRowContent(enabled, valueState, variableNameState)
  }

  // Keyed only on env; variableNameState needs no key because its remembered instance stays the
  // same for the life of this composable.
  val onAdd = remember(env) {
    { request: UserArgumentRequest -> newEnvironmentVariableOnAdd(env, variableNameState, request) }
  }

  AddValueButtons(valueState, enabled, onAdd)
}

@Composable
private fun Argument(argument: UserArgumentRequest, showSecrets: Boolean) {
  when (argument) {
    is UserArgumentRequest.ValueArgumentRequest -> if (argument.isSecret && !showSecrets) {
      Text(text = "********")
    } else {
      Text(text = argument.value, fontFamily = FontFamily.Monospace)
    }

    is UserArgumentRequest.ProjectPathArgumentRequest -> {
      // The placeholder is followed by the suffix, e.g. suffix "/src" renders as
      // "<project_path>/src".
      Text(text = "<project_path>${argument.suffix}", fontFamily = FontFamily.Monospace)
    }
  }
}

@Composable
private fun ValueInput(
  valueState: MutableState<TextFieldValue>,
  enabled: Boolean,
  modifier: Modifier = Modifier,
) {
  Input(
    value = valueInputText(valueState),
    modifier = modifier,
    onValueChange = remember(valueState) {
      { newValue -> valueInputOnChange(valueState, newValue) }
    },
    enabled = enabled,
    label = "Value",
  )
}
