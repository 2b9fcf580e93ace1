/*
 * Shows a Compose form for turning a stdio MCP server template into a user config. Each template
 * parameter gets an editable argument list seeded from its defaults, plus a separate
 * working-directory input, and each parameter is shown as a labelled row. The add button copies
 * the current lists into a config and passes it to onAdd.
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
    onAdd: (UserMcpServerConfig.StdioTemplateConfig) -> Unit,
) {
    // With no keys, remember builds this map only once. If templateConfig later changes, the map
    // keeps its first parameter names. Each default becomes a ValueArgument in an observable list,
    // and the cast widens the element type to UserMcpConfigArgument.
    val userArguments = remember {
        templateConfig.parameters.mapValues { (parameterName, parameter) ->
            parameter.default.map { argument -> UserMcpConfigArgument.ValueArgument(argument) as UserMcpConfigArgument }.toMutableStateList()
        }
    }
    Text("Config:")

    // Starts unset (null) and is kept apart from the template parameters.
    var workingDirectory by remember { mutableStateOf<UserMcpConfigArgument?>(null) }
    PathInput("Working directory", null, argument = workingDirectory, onChange = { workingDirectory = it })

    templateConfig.parameters.forEach { entry ->
        val parameterName = entry.key
        val parameter = entry.value
        // Skips any parameter name that the remembered map lacks, such as one added after the
        // first composition.
        val value = userArguments[parameterName] ?: return@forEach
        HorizontalZebra(1.unit) {
            Text(parameterName)
            UserConfigParameter(parameter, value)
        }
    }

    // toList copies each state list, so later edits do not change a config already handed to
    // onAdd.
    IconButton(GenericImageKeys.add, onClick = {
        val userArgumentMap = userArguments.mapValues { (_, value) -> value.toList() }
        onAdd(UserMcpServerConfig.StdioTemplateConfig(workingDirectory, userArgumentMap))
    })
}

@Composable
private fun UserConfigParameter(parameter: DxtUserConfigParameter, argumentState: SnapshotStateList<UserMcpConfigArgument>) {
    if (parameter.multiple) {

    } else {

    }

    // Only the first argument is shown. For defaults ["a", "b"], the input starts at "a".
    val argument = argumentState.firstOrNull()

    when (parameter.type) {
        DxtUserConfigParameterType.STRING -> TODO(parameter.type.toString())
        DxtUserConfigParameterType.NUMBER -> TODO(parameter.type.toString())
        DxtUserConfigParameterType.BOOLEAN -> TODO(parameter.type.toString())
        DxtUserConfigParameterType.DIRECTORY -> {
            // Picking a path replaces the whole list with that one argument.
            PathInput(parameter.title, parameter.description, argument = argument) { directoryArgument ->
                argumentState.clear()
                argumentState.add(directoryArgument)
            }
        }
        DxtUserConfigParameterType.FILE -> {
            PathInput(parameter.title, parameter.description, argument = argument) { fileArgument ->
                argumentState.clear()
                argumentState.add(fileArgument)
            }
        }
    }
}
