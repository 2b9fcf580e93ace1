/*
 * Renders a card for adding a stdio MCP server from a template. Each template parameter gets a
 * list of arguments held in remembered snapshot state, shown next to a working-directory input.
 * The add button turns the current state into a StdioTemplateConfig. UserConfigParameter edits a
 * parameter's list in place, so the card's map sees the changes without extra callbacks.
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
  // Built once with no keys, so a later templateConfig does not rebuild it; each default value
  // becomes a ValueArgument, and an empty default gives an empty list.
  val userArguments =
    remember {
      templateConfig.parameters.mapValues {
        it.value.default
          .map { UserMcpConfigArgument.ValueArgument(it) }
          .toMutableStateList()
      }
    }

  Text("Config:")

  var workingDirectory by remember { mutableStateOf<UserMcpConfigArgument?>(null) }
  PathInput(
    "Working directory",
    null,
    argument = workingDirectory,
    onChange =
      remember {
        {
          workingDirectory = it
        }
      },
  )

  templateConfig.parameters.forEach { (parameterName, parameter) ->
    val value = userArguments[parameterName]
    // Rows come from the current template but values from the remembered map, so a parameter
    // missing from that map gets no row.
    if (value != null) {
      HorizontalZebra(1.unit) {
        Text(parameterName)
        UserConfigParameter(parameter, value)
      }
    }
  }

  IconButton(
    image = GenericImageKeys.Add,
    onClick =
      remember(userArguments, onAdd) {
        {
          // toList copies each state list, so editing the inputs after adding does not change the
          // submitted config; workingDirectory is read through its state delegate at click time,
          // so the latest path is used.
          val userArgumentMap = userArguments.mapValues { it.value.toList() }
          onAdd(
            UserMcpServerConfig.StdioTemplateConfig(
              workingDirectory,
              userArgumentMap,
            ),
          )
        }
      },
  )
}

@Composable
private fun UserConfigParameter(
  parameter: DxtUserConfigParameter,
  argumentState: SnapshotStateList<UserMcpConfigArgument>,
) {
  if (parameter.multiple) {
    // TODO
  }

  // Only the first argument is shown; it is null when the list is empty.
  val argument = argumentState.firstOrNull()

  when (parameter.type) {
    DxtUserConfigParameterType.STRING -> {
      TODO(parameter.type.toString())
    }

    DxtUserConfigParameterType.NUMBER -> {
      TODO(parameter.type.toString())
    }

    DxtUserConfigParameterType.BOOLEAN -> {
      TODO(parameter.type.toString())
    }

    DxtUserConfigParameterType.DIRECTORY ->
      PathInput(
        parameter.title,
        parameter.description,
        argument = argument,
        onChange =
          remember(argumentState) {
            {
              // Clearing before adding keeps the list at one entry, the latest value.
              argumentState.clear()
              argumentState.add(it)
            }
          },
      )

    // FILE uses the same PathInput and list-replacement handling as DIRECTORY.
    DxtUserConfigParameterType.FILE ->
      PathInput(
        parameter.title,
        parameter.description,
        argument = argument,
        onChange =
          remember(argumentState) {
            {
              argumentState.clear()
              argumentState.add(it)
            }
          },
      )
  }
}
