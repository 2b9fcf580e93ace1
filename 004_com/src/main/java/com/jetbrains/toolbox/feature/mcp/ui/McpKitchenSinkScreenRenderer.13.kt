/*
 * Renders a Compose form for defining a custom stdio MCP server and builds a
 * CustomStdioServerRequest from it when the add button is clicked. The card holds no state of its
 * own. The caller hoists the title, command, working directory, argument list, environment map and
 * secret-visibility flag, and reads and writes of the single-value states go through small
 * accessor functions. Passing an existing request disables all inputs. The arguments and
 * environment sections render the live snapshot collections, so changes to them show on the next
 * recomposition.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue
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
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

// Content of the custom stdio server card: the input fields, followed by a button
// that stores the entered server in the database.
@Composable
private fun AddCustomStdioMcpServerCardContent(
    titleState: MutableState<TextFieldValue>,
    workingDirectoryState: MutableState<UserMcpConfigArgument>,
    commandState: MutableState<String?>,
    arguments: SnapshotStateList<UserArgumentRequest>,
    env: SnapshotStateMap<String, UserArgumentRequest>,
    showSecrets: MutableState<Boolean>,
    request: CustomStdioServerRequest?,
) {
    // Every input is disabled when request is non-null, so a card shown with an existing request
    // is read-only; the add button is not gated by request.
    VerticalZebra(1.5.unit) {
        ShowSecretToggle(showSecrets)
        // remember keyed on the state object keeps the same callback across recompositions and
        // builds a new one only when a different state instance is passed in.
        Input(
            label = "Title",
            value = titleValue(titleState),
            onValueChange = remember(titleState) {
                { setTitleValue(titleState, it) }
            },
            enabled = request == null,
        )
        // A null command is shown as empty text. The callback stores the new path in the state and
        // then returns it as the lambda's result, which is what PathInput gets back.
        PathInput(
            label = "Command",
            value = commandValue(commandState) ?: "",
            placeholder = LocalI18n.current.tr("Select\u2026"),
            onValueChange = remember(commandState) {
                {
                    setCommandValue(commandState, it)
                    it
                }
            },
            enabled = request == null,
        )
        // This PathInput overload takes the whole UserMcpConfigArgument rather than a string, so
        // the working directory keeps that type end to end.
        PathInput(
            label = "Working directory",
            enabled = request == null,
            argument = workingDirectoryValue(workingDirectoryState),
            onChange = remember(workingDirectoryState) {
                { setWorkingDirectoryValue(workingDirectoryState, it) }
            },
        )
        // showSecrets.value is read here and passed down as a plain Boolean, so toggling it
        // recomposes both sections.
        ArgumentsSection(arguments, showSecrets.value, request == null)
        EnvironmentVariablesSection(env, showSecrets.value, request == null)
    }
    IconButton(
        icon = GenericImageKeys.Add,
        onClick = changeDatabase {
            // toList and toMap copy the contents at click time, so later edits to the form do not
            // change the created request; a null command is passed as "".
            CustomStdioServerRequest.new(
                titleValue(titleState).text,
                workingDirectoryValue(workingDirectoryState),
                commandValue(commandState) ?: "",
                arguments.toList(),
                env.toMap()
            )
        },
    )
}

@Composable
private fun ArgumentsSection(
    arguments: SnapshotStateList<UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean
) {
    VerticalZebra(1.unit) {
        Text("Arguments")
        HorizontalZebra(1.unit) {
            // All arguments share one horizontal row, while each environment variable gets its own
            // row.
            arguments.forEach { argument ->
                Argument(argument, showSecrets)
            }
        }
        // Receives the same list the rows above are drawn from, so any item it adds appears above
        // on the next recomposition.
        NewCommandLineArgument(arguments, enabled)
    }
}

@Composable
private fun EnvironmentVariablesSection(
    env: SnapshotStateMap<String, UserArgumentRequest>,
    showSecrets: Boolean,
    enabled: Boolean
) {
    VerticalZebra(1.unit) {
        Text("Environment")
        // Entries follow the map's iteration order, and each row shows the key as text followed by
        // its value.
        env.forEach { (key, value) ->
            HorizontalZebra(1.unit) {
                Text(key)
                Argument(value, showSecrets)
            }
        }
        NewEnvironmentVariable(env, enabled)
    }
}

/**
 * These accessors read or assign .value directly; assigning makes composables that read the state
 * recompose.
 */
private fun titleValue(
    titleState: MutableState<TextFieldValue>
): TextFieldValue = titleState.value

private fun setTitleValue(
    titleState: MutableState<TextFieldValue>,
    value: TextFieldValue
) {
    titleState.value = value
}

private fun workingDirectoryValue(
    state: MutableState<UserMcpConfigArgument>
): UserMcpConfigArgument = state.value

private fun setWorkingDirectoryValue(
    state: MutableState<UserMcpConfigArgument>,
    value: UserMcpConfigArgument
) {
    state.value = value
}

private fun commandValue(
    state: MutableState<String?>
): String? = state.value

private fun setCommandValue(
    state: MutableState<String?>,
    value: String?
) {
    state.value = value
}
