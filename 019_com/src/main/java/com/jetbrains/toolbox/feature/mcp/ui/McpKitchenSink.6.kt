/*
 * Renders a card for a stdio MCP server template that lets the user fill in its parameters and add
 * it as a user config. Per-parameter arguments live in snapshot state lists keyed by parameter
 * name, so edits made by the path inputs recompose the card. The add button turns the current
 * working directory and a copy of every list into a `UserMcpServerConfig.StdioTemplateConfig` and
 * passes it to `onAdd`.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

@Composable
private fun AvailableStdioMcpServerCard(
    templateConfig: McpServerTemplateConfig.Stdio,
    onAdd: (UserMcpServerConfig.StdioTemplateConfig) -> Unit
) {
    // Editable argument lists, seeded from each parameter's defaults
    val userArguments = remember {
        // Computed once, with no keys, so later template changes don't reseed it; a parameter
        // whose default is ["a", "b"] starts as [ValueArgument("a"), ValueArgument("b")].
        templateConfig.parameters.mapValues { (_, parameter) ->
            parameter.default.map(UserMcpConfigArgument::ValueArgument).toMutableStateList()
        }
    }

    Text("Config:")

    // Starts unset (null) and is set only through the path input below.
    var workingDirectory by remember { mutableStateOf<UserMcpConfigArgument?>(null) }
    PathInput(
        "Working directory",
        null,
        argument = workingDirectory,
        onChange = remember { { workingDirectory = it } }
    )

    for ((parameterName, parameter) in templateConfig.parameters) {
        // Parameters without an entry are skipped, though the map is built from these same
        // parameters.
        userArguments[parameterName]?.also {
            HorizontalZebra(1.unit) {
                UserConfigParameter(parameter, it)
            }
        }
    }
    IconButton(
        actionKey = GenericImageKeys.add,
        onClick = remember(userArguments, onAdd) {
            {
                // The lambda reads the delegated `workingDirectory` when clicked, so it sees the
                // latest value; `toList()` copies each state list, so later edits don't change the
                // submitted config.
                onAdd(
                    UserMcpServerConfig
                        .StdioTemplateConfig(
                            workingDirectory,
                            userArguments.mapValues { (_, arguments) -> arguments.toList() }
                        )
                )
            }
        }
    )
}

@Composable
private fun UserConfigParameter(
    parameter: DxtUserConfigParameter,
    argumentState: SnapshotStateList<UserMcpConfigArgument>,
) {
    if (parameter.multiple) {
        // TODO: Handle parameter.multiple
    }
    // Only the first argument is shown; an empty list gives null.
    val argument = argumentState.firstOrNull()

    when (val dxtType = parameter.type) {
        DxtUserConfigParameterType.STRING -> TODO("$dxtType")
        DxtUserConfigParameterType.NUMBER -> TODO("$dxtType")
        DxtUserConfigParameterType.BOOLEAN -> TODO("$dxtType")
        DxtUserConfigParameterType.DIRECTORY -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = remember(argumentState) { { if (argumentState.isEmpty()) argumentState.add(it) else argumentState[0] = it } }
            )
        }

        // Handled the same way as `DIRECTORY`.
        DxtUserConfigParameterType.FILE -> {
            PathInput(
                parameter.title,
                parameter.description,
                argument = argument,
                onChange = remember(argumentState) { { if (argumentState.isEmpty()) argumentState.add(it) else argumentState[0] = it } }
            )
        }
    }
}
