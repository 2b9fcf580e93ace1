/*
 * Renders a form for defining a custom stdio MCP server: a secret-visibility toggle, inputs for
 * title, command and working directory, sections for arguments and environment variables, and an
 * add button below them. Every value lives in state holders the caller owns, so each edit writes
 * straight into those holders. While request is non-null, the inputs and both sections are not
 * editable, so the form only displays that request. Pressing add builds a new
 * CustomStdioServerRequest from the current contents of the holders.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.toolbox.feature.mcp.config.CustomStdioServerRequest
import com.jetbrains.toolbox.feature.mcp.config.UserArgumentRequest
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput

import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.ShowSecretToggle
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
fun AddCustomStdioMcpServerCardContent(
  showSecrets: MutableState<Boolean>,
  request: CustomStdioServerRequest?,
  titleState: MutableState<TextFieldValue>,
  commandState: MutableState<String?>,
  workingDirectoryState: MutableState<UserMcpConfigArgument>,
  arguments: SnapshotStateList<UserArgumentRequest>,
  env: SnapshotStateMap<String, UserArgumentRequest>,
) {
  VerticalZebra(gap = 1.5.unit) {
    ShowSecretToggle(showSecrets = showSecrets)

    // The change callback is remembered with the holder as its key, so it is rebuilt only when a
    // different holder is passed in.
    Input(
      value = titleState.value,
      onValueChange = remember(titleState) { { titleState.value = it } },
      placeholderText = "Title",
      enabled = request == null,
    )

    // A null command is shown as empty text. The callback stores the new text and also returns it
    // unchanged as its result.
    PathInput(
      value = commandState.value ?: "",
      onValueChange = remember(commandState) {
        {
          commandState.value = it
          it
        }
      },
      pathPickerTitle = LocalI18n.current.tr("Select…"),
      placeholderText = "Command",
      enabled = request == null,
    )

    // Resolves to this package's PathInput, which edits a UserMcpConfigArgument
    PathInput(
      placeholderText = "Working directory",
      enabled = request == null,
      value = workingDirectoryState.value,
      onValueChange = remember(workingDirectoryState) { { workingDirectoryState.value = it } },
    )

    // Reading showSecrets.value here makes both sections recompose whenever the toggle flips.
    ArgumentsSection(
      arguments = arguments,
      showSecrets = showSecrets.value,
      editable = request == null,
    )
    EnvironmentVariablesSection(
      env = env,
      showSecrets = showSecrets.value,
      editable = request == null,
    )
  }

  // The holders are read when the lambda runs, not at composition, so the request reflects the
  // latest edits. toList and toMap take copies, so edits made after creation do not reach the
  // created request.
  val createServer: ChangeScope.() -> Unit = remember(arguments, env, titleState, workingDirectoryState, commandState) {
    {
      // A null command becomes an empty string, which matches what the command field displays.
      CustomStdioServerRequest.new__2(
        title = titleState.value.text,
        workingDirectory = workingDirectoryState.value,
        command = commandState.value ?: "",
        arguments = arguments.toList(),
        environment = env.toMap(),
      )
    }
  }
  // createServer needs a ChangeScope receiver, so the click handler comes from applying
  // changeDatabase to it.
  IconButton(
    icon = GenericImageKeys.Add,
    onClick = createServer.changeDatabase(),
  )
}
