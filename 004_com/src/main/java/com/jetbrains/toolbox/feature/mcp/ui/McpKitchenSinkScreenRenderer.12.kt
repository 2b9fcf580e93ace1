/*
 * Renders expandable cards for available MCP server templates and lets a user configure a stdio
 * template before adding it as a user server. A card dispatches on the template's config kind, and
 * the stdio card keeps one snapshot list per command argument. UserConfigParameter and PathInput
 * write into those lists or into the working-directory state. The Add button turns that state into
 * a StdioTemplateConfig and passes it to a callback built with changeDatabase. PathInput holds its
 * own checkbox and text state and reports changes upward only through onChange.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplate
import com.jetbrains.toolbox.feature.mcp.config.McpServerTemplateConfig
import com.jetbrains.toolbox.feature.mcp.config.StdioMcpServerTemplateCommandArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigMigrator
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServer
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.rhizome.ui.changeDatabase
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
private fun AvailableMcpServerCard(template: McpServerTemplate) {
    // Local expansion flag. A click anywhere on the card flips it, and the description, homepage
    // and config section are composed only while it is true.
    var expanded by remember { mutableStateOf(false) }
    VerticalZebra(modifier = Modifier.clickable { expanded = !expanded }) {
        HorizontalZebra(1.unit) {
            McpServerImage(template.info)
            Text(template.templateId.value, fontFamily = FontFamily.Monospace)
            template.info.title?.let {
                Text(it)
            }
        }
        if (expanded) {
            template.info.description?.let {
                Text(it)
            }

            template.info.homepage?.let {
                Link("Homepage", url = it)
            }

            when (val templateConfig = template.config) {
                is McpServerTemplateConfig.Stdio -> {
                    // The callback wraps, via changeDatabase, a lambda that creates a new stdio
                    // user server from the template id and the entered config, with no name
                    // override.
                    AvailableStdioMcpServerCard(templateConfig, onAdd = changeDatabase {
                        UserMcpServer.newStdio(
                            templateId = template.templateId,
                            nameOverride = null,
                            config = it
                        )
                    })
                }

                is McpServerTemplateConfig.Remote -> {
                    // Remote templates get their own card, which receives the template id
                    // alongside the config.
                    AvailableRemoteMcpServerCard(
                        template.templateId,
                        templateConfig
                    )
                }
            }
        }
    }
}

@Composable
private fun AvailableStdioMcpServerCard(
    templateConfig: McpServerTemplateConfig.Stdio,
    onAdd: (UserMcpServerConfig.StdioTemplateConfig) -> Unit
) {
    // One state list per command argument, so that the list index matches the argument index
    val states = remember(templateConfig) {
        // Keyed on templateConfig, so another template rebuilds every list. A ValueArgument gets
        // an empty list that nothing fills; it exists only to keep positions aligned.
        templateConfig.args.args.map {
            when(it) {
                is StdioMcpServerTemplateCommandArgument.ValueArgument -> mutableStateListOf<UserMcpConfigArgument>()
                is StdioMcpServerTemplateCommandArgument.UserParameterArgument -> {
                    // When the default converts to null, the list starts empty, and Add stays
                    // disabled until the user enters a value.
                    val initialValue = UserMcpConfigMigrator.buildDxtToUserMcpConfigArgument(it.defaultValue)
                    if(initialValue != null) {
                        mutableStateListOf<UserMcpConfigArgument>(initialValue)
                    } else {
                        mutableStateListOf<UserMcpConfigArgument>()
                    }
                }
            }

        }
    }

    // Starts from the template's default working directory and resets whenever templateConfig
    // changes.
    var workingDirectory by remember(templateConfig) { mutableStateOf<UserMcpConfigArgument>(templateConfig.workingDirectory.default) }

    PathInput(
        label = "Working directory",
        description = null,
        argument = workingDirectory,
        onChange = {
            workingDirectory = it
        }
    )

    // Only user-parameter arguments get an input. If the key is missing from
    // templateConfig.parameters, the argument is skipped and its list keeps whatever its default
    // gave it. Example: for args [ValueArgument, UserParameterArgument "dir"], only index 1
    // renders, bound to states[1].
    for ((index, argument) in templateConfig.args.args.withIndex()) {
        if (argument !is StdioMcpServerTemplateCommandArgument.UserParameterArgument) continue
        val parameterName = argument.key
        val parameter = templateConfig.parameters[parameterName] ?: continue
        // Safe to index this way because states was built by mapping this same args list in the
        // same order.
        val value = states[index]
        HorizontalZebra(1.unit) {
            Text(parameterName, fontFamily = FontFamily.Monospace)
            UserConfigParameter(parameter, value)
        }
    }

    // On click, value arguments are copied as ValueArgument, and each user parameter takes the
    // single entry of its list. The button is enabled only when the working directory is not a
    // ProjectPathArgument and every user-parameter list holds exactly one entry. For example, an
    // empty list (size 0) keeps the button disabled, which also guarantees that single() has
    // exactly one element.
    Button({
        onAdd(
            UserMcpServerConfig.StdioTemplateConfig(
                command = templateConfig.command!!,
                args = templateConfig.args.args.mapIndexed {
                    index, argument ->
                    when(argument) {
                        is StdioMcpServerTemplateCommandArgument.ValueArgument -> UserMcpConfigArgument.ValueArgument(argument.value)
                        is StdioMcpServerTemplateCommandArgument.UserParameterArgument -> states[index].single()
                    }
                },
                workingDirectory = workingDirectory
            )
        )
    }, enabled = workingDirectory !is UserMcpConfigArgument.ProjectPathArgument &&
        templateConfig.args.args.withIndex().all { (index, argument) ->
            argument !is StdioMcpServerTemplateCommandArgument.UserParameterArgument || states[index].size == 1
        }) {
        Text("Add")
    }
}

@Composable
private fun UserConfigParameter(
    parameter: DxtUserConfigParameter,
    argumentState: SnapshotStateList<UserMcpConfigArgument>
) {
    // Only "directory" and "file" render an input, and each replaces the list contents with the
    // new argument so the size stays at most one. Any other type renders nothing, so its list
    // keeps only its default.
    when (parameter.type) {
        "directory" -> {
            PathInput(
                label = parameter.key,
                description = parameter.description,
                argument = argumentState.singleOrNull(),
                onChange = {
                    argumentState.clear()
                    argumentState += it
                }
            )
        }

        "file" -> {
            PathInput(
                label = parameter.key,
                description = parameter.description,
                argument = argumentState.singleOrNull(),
                onChange = {
                    argumentState.clear()
                    argumentState.add(it)
                }
            )
        }
    }
}

@Composable
private fun PathInput(
    label: String,
    description: String?,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument) -> Unit,
) {
    // Both states are remembered without a key, so they reflect argument only at first
    // composition. Later changes to argument do not reset the checkbox or text.
    var useProjectPath by remember {
        mutableStateOf(
            argument is UserMcpConfigArgument.ProjectPathArgument
        )
    }
    var inputPath by remember {
        mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value.orEmpty())
    }

    Text(label)
    if (description != null) {
        Text(description)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(
            checked = useProjectPath,
            onCheckedChange = {
                useProjectPath = it
                if (useProjectPath) {
                    // Checking the box reports a ProjectPathArgument with an empty string.
                    // Unchecking reports nothing, so after check then uncheck the parent still
                    // holds the project path until the text is edited.
                    onChange(UserMcpConfigArgument.ProjectPathArgument(""))
                }
            },
            modifier = Modifier.padding(end = 8.dp),
            enabled = enabled
        )
        Text("Use workspace path")
        // Every edit updates the local text, but it is reported as a ValueArgument only while the
        // checkbox is unchecked.
        TextField(
            value = inputPath,
            onValueChange = {
                inputPath = it
                if (!useProjectPath) {
                    onChange(UserMcpConfigArgument.ValueArgument(it))
                }
                it
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled
        )
    }
}
