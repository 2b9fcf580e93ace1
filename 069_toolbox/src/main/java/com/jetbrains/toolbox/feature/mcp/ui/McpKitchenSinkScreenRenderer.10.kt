/*
 * Compose row pieces for editing an MCP server form's environment variables: a "KEY =" line for
 * each stored variable, inputs for a new name and value, and buttons that wrap the typed value as
 * a plain value, a secret, or a project path argument. The buttons hand the built
 * UserArgumentRequest to an onAdd callback, which can pass it to addEnvironmentVariable to store
 * it in a SnapshotStateMap under the typed name. The value input and the buttons share one
 * valueState, so both must get the same MutableState. The remaining helpers read and write the
 * remote server card's title, URL, transport and auth-kind states.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.feature.mcp.client.McpRemoteServerTransport
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input

/**
 * Shows one stored variable as its key in monospace followed by its argument, with showSecrets
 * passed on unchanged.
 */
@Composable
private fun RowScope.EnvironmentVariableEntry(
  key: String,
  value: UserArgumentRequest,
  showSecrets: Boolean,
) {
  Text(
    text = "$key =",
    fontFamily = FontFamily.Monospace
  )
  Argument(
    argument = value,
    showSecrets = showSecrets
  )
}

@Composable
private fun RowScope.NewEnvironmentVariableFields(
  enabled: Boolean,
  valueState: MutableState<TextFieldValue>,
  variableName: MutableState<TextFieldValue>
) {
  // alignByBaseline on the name input, the "=" and the value input keeps all three on one text
  // baseline in the row.
  Input(
    value = variableName.value,
    modifier = Modifier.alignByBaseline(),
    onValueChange = { variableName.value = it },
    enabled = enabled,
    placeholder = "Variable name"
  )

  Text(
    text = "=",
    modifier = Modifier.alignByBaseline(),
    fontFamily = FontFamily.Monospace
  )

  ValueInput(
    valueState = valueState,
    enabled = enabled,
    modifier = Modifier.alignByBaseline()
  )
}

// Stores the argument under the typed variable name and clears the name field.
private fun addEnvironmentVariable(
  env: SnapshotStateMap<String, UserArgumentRequest>,
  variableName: MutableState<TextFieldValue>,
  argument: UserArgumentRequest,
) {
  // Keyed by the name text exactly as typed, so reusing a name overwrites the earlier entry, and a
  // blank name field still adds an entry.
  env[variableName.value.text] = argument
  // Only the name is cleared here; the value field is cleared by the button that built the
  // argument.
  variableName.value = TextFieldValue("")
}

@Composable
private fun RowScope.AddValueButtonsRow(
  enabled: Boolean,
  onAdd: (UserArgumentRequest) -> Unit,
  valueState: MutableState<TextFieldValue>,
) {
  // The second argument is false here and true for "Add secret". Each button copies the text into
  // the request before resetting valueState.
  Button(
    text = "Add value",
    modifier = Modifier.alignByBaseline(),
    enabled = enabled,
    onClick = {
      onAdd(
        UserArgumentRequest.ValueArgumentRequest(
          valueState.value.text,
          false
        )
      )
      valueState.value = TextFieldValue("")
    }
  )

  Button(
    text = "Add secret",
    modifier = Modifier.alignByBaseline(),
    enabled = enabled,
    onClick = {
      onAdd(
        UserArgumentRequest.ValueArgumentRequest(
          valueState.value.text,
          true
        )
      )
      valueState.value = TextFieldValue("")
    }
  )

  Text(
    text = "or",
    modifier = Modifier.alignByBaseline()
  )

  // A project path needs no typed value, so it starts empty and leaves valueState untouched.
  Button(
    text = "Add project path",
    modifier = Modifier.alignByBaseline(),
    enabled = enabled,
    onClick = {
      onAdd(UserArgumentRequest.ProjectPathArgumentRequest(""))
    }
  )
}

@Composable
private fun RowScope.ErrorMessageRow(errorMessage: String) {
  Text(text = errorMessage)
}

// Accessors for the form state of the custom remote server card.
private fun readTitle(
  title: MutableState<TextFieldValue>,
): TextFieldValue {
  return title.value
}

private fun writeTitle(
  title: MutableState<TextFieldValue>,
  value: TextFieldValue,
) {
  title.value = value
}

private fun readUrl(
  url: MutableState<TextFieldValue>,
): TextFieldValue {
  return url.value
}

private fun writeUrl(
  url: MutableState<TextFieldValue>,
  value: TextFieldValue,
) {
  url.value = value
}

private fun readTransport(
  transport: MutableState<McpRemoteServerTransport>,
): McpRemoteServerTransport {
  return transport.value
}

private fun writeTransport(
  transport: MutableState<McpRemoteServerTransport>,
  value: McpRemoteServerTransport,
) {
  transport.value = value
}

private fun readAuthKind(
  authKind: MutableState<Int>,
): Int {
  return authKind.value
}

private fun writeAuthKind(
  authKind: MutableState<Int>,
  value: Int,
) {
  authKind.value = value
}
