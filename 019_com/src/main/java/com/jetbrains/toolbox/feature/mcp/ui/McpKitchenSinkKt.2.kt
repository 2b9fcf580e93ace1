/*
 * Renders editable lists of command-line arguments and environment variables, both held in Compose
 * snapshot collections that the caller owns. Each section displays its current entries through
 * Argument and ends with a row for a new entry. That row keeps its typed text in remembered state
 * and passes AddValueButtons a callback that writes into the caller's list or map. Iterating those
 * collections during composition means any later change recomposes the section.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
internal fun ArgumentsSection(
  arguments: SnapshotStateList<UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean,
) {
  VerticalZebra(space = 1.unit) {
    Text("Arguments")
    HorizontalZebra(space = 1.unit) {
      // Entries appear in list order, since adding to the snapshot list appends.
      for (argument in arguments) {
        Argument(
          argument = argument,
          showSecrets = showSecrets,
        )
      }
    }
    NewCommandLineArgument(arguments, enabled)
  }
}

@Composable
private fun NewCommandLineArgument(
  arguments: SnapshotStateList<UserArgumentRequest>,
  enabled: Boolean,
) {
  val valueState = remember { mutableStateOf(TextFieldValue("")) }
  ValueInput(valueState, enabled)
  // Keyed on the list, so the callback is only rebuilt when a different list instance arrives, and
  // AddValueButtons keeps a stable lambda across recompositions.
  AddValueButtons(valueState, enabled, remember(arguments) { { arguments.add(it) } })
}

@Composable
internal fun EnvironmentVariablesSection(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean,
) {
  VerticalZebra(space = 1.unit) {
    Text("Environment")
    // Reading the snapshot map here subscribes the section to it, so entries added below show up
    // on the next recomposition.
    for ((variableName, environmentVariable) in env) {
      HorizontalZebra(space = 1.unit) {
        Text("$variableName =", fontFamily = FontFamily.Monospace)
        Argument(environmentVariable, showSecrets = showSecrets)
      }
    }
    NewEnvironmentVariable(env, enabled)
  }
}

@Composable
private fun NewEnvironmentVariable(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  enabled: Boolean,
) {
  var variableName by remember { mutableStateOf(TextFieldValue("")) }
  val valueState = remember { mutableStateOf(TextFieldValue("")) }

  HorizontalZebra(space = 1.unit) {
    Input(
      value = variableName,
      modifier = Modifier.alignByBaseline(),
      onValueChange = remember { { variableName = it } },
      enabled = enabled,
      placeholder = "Variable name",
    )
    Text("=", modifier = Modifier.alignByBaseline(), fontFamily = FontFamily.Monospace)
    ValueInput(valueState, enabled, Modifier.alignByBaseline())
  }

  // The lambda reads variableName through its state at call time, so it uses the current name
  // despite being keyed only on env. An existing entry under the same name is replaced.
  AddValueButtons(valueState, enabled, remember(env) { { env[variableName.text] = it } })
}
