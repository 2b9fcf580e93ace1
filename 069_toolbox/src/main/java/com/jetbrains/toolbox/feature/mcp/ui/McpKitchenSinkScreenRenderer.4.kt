/*
 * Builds the Compose form card for adding a custom local STDIO server: title, working directory,
 * command, arguments and environment variables. The card seeds its state from an optional pending
 * request and keeps it in remembered snapshot state. The arguments section and the environment
 * section receive the card's shared list and map, and add to them through AddValueButtons
 * callbacks. Each new-entry row keeps its own text state, so typed values stay local until a
 * callback passes them on.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.animations.animatedBorder
import org.jetbrains.crystal.IslandCornerRadius as islandCornerRadius
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun AddCustomStdioMcpServerCard() {
  val request = CustomStdioServerRequest.singleOrNull()
  // All form state is keyed on request, so a different request throws away edits and reloads its
  // values; with no request the title starts as "My New Server" and the other fields start empty.
  var title by remember(request) { mutableStateOf(TextFieldValue(request?.title ?: "My New Server")) }
  var workingDirectory by remember(request) { mutableStateOf(request?.workingDirectory) }
  var command by remember(request) { mutableStateOf(request?.command) }
  val arguments = remember(request) {
    // A fresh snapshot list is copied from the request, so additions recompose the card without
    // changing the request's own list.
    request?.arguments?.toMutableStateList() ?: mutableStateListOf()
  }
  val env = remember(request) {
    mutableStateMapOf<String, UserArgumentRequest>().apply {
      request?.env?.let { existingValues -> putAll(existingValues) }
    }
  }
  // This state is not keyed on request, so the secret-visibility choice survives a request change.
  val showSecrets = remember { mutableStateOf(false) }
  // A pending request from outside gets highlighted with an animated border
  val modifier = if (request != null) Modifier.animatedBorder(islandCornerRadius) else Modifier
  Expandable(
    modifier,
    { BasicText("Add your custom local server (STDIO)") }
  ) {
    VerticalZebra(1.unit) {
      BasicTextField(value = title, onValueChange = { title = it })
      // Null fields show as empty text, and the first edit replaces null with a string.
      BasicTextField(value = workingDirectory ?: "", onValueChange = { workingDirectory = it })
      BasicTextField(value = command ?: "", onValueChange = { command = it })
      ArgumentsSection(arguments, showSecrets.value, enabled = true)
      EnvironmentVariablesSection(env, showSecrets.value, enabled = true)
    }
  }
}

@Composable
private fun ArgumentsSection(
  arguments: SnapshotStateList<UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean
) {
  VerticalZebra(1.unit) {
    NewCommandLineArgument(arguments, enabled)
  }
}

@Composable
private fun NewCommandLineArgument(arguments: SnapshotStateList<UserArgumentRequest>, enabled: Boolean) {
  val valueState = remember { mutableStateOf(TextFieldValue("")) }
  ValueInput(valueState, enabled)
  // Each submitted value is appended in order, so submitting the same value twice gives two
  // entries.
  AddValueButtons(valueState, enabled) { arguments.add(it) }
}

@Composable
private fun EnvironmentVariablesSection(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  showSecrets: Boolean,
  enabled: Boolean
) {
  VerticalZebra(1.unit) {
    NewEnvironmentVariable(env, enabled)
  }
}

@Composable
private fun NewEnvironmentVariable(env: SnapshotStateMap<String, UserArgumentRequest>, enabled: Boolean) {
  // Name and value are separate remembered states that belong to this row alone.
  var variableName by remember { mutableStateOf(TextFieldValue("")) }
  val valueState: MutableState<TextFieldValue> = remember { mutableStateOf(TextFieldValue("")) }
  HorizontalZebra(1.unit) {
    BasicTextField(value = variableName, onValueChange = { variableName = it }, enabled = enabled)
    ValueInput(valueState, enabled)
  }
  // The name is read when the callback fires, so the name as typed at submission is used; an
  // existing name is overwritten.
  AddValueButtons(valueState, enabled) { env[variableName.text] = it }
}
