/*
 * Renders the forms that collect a user's settings for an MCP server template and hand the result
 * to an onCreate callback. The stdio panel keeps a working directory and, for each declared
 * parameter, a snapshot list of arguments seeded from that parameter's defaults. Each typed field
 * shows the first entry of its list and writes back by clearing the list and adding at most one
 * argument, and the Add Server button passes the directory and the whole map to the stdio template
 * config. The HTTP panel collects only an auth token. Fields read values through asString and
 * asBoolean, turn text into arguments through asValueArgument, and show a description and hint
 * line built by FieldDescription and fieldHint.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.feature.mcp.config.UserMcpServerConfig
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameter
import com.jetbrains.toolbox.feature.mcp.dxt.DxtUserConfigParameterType
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput

import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * onCreate runs only when the button is pressed. It receives the working directory as it is at
 * that moment, and the same map of state lists that the fields below edit.
 */
@Composable
fun StdioTemplateEditingPanel(
    parameters: Map<String, DxtUserConfigParameter>,
    onCreate: (UserMcpServerConfig.StdioTemplateConfig) -> Unit
) {
    VerticalZebra(verticalSpacing = 1.5.unit) {
        // Null until a directory or the project path is chosen, and passed to the config as is.
        var workingDirectory: UserMcpConfigArgument? by remember { mutableStateOf(null) }

        // The working-directory picker has no description and is always enabled, unlike the
        // parameter fields, which show the parameter's description.
        PathInputWithProjectPathOption(
            name = LocalI18n.current.tr("Working directory"),
            description = null,
            argument = workingDirectory,
            onChange = {
                workingDirectory = it
            }
        )

        // Built once, from each parameter's defaults, and kept across recompositions. Each value
        // is a snapshot state list, so edits below recompose the panel.
        val userArguments = remember {
            // Each default string becomes a ValueArgument. For example, defaults ["a", "b"] give a
            // two-entry list, but the field shows only "a", and the first edit clears both and
            // leaves at most one entry.
            val values = parameters.mapValues { (_, parameter) ->
                parameter.default.map<String, UserMcpConfigArgument> { UserMcpConfigArgument.ValueArgument(it) }
                    .toMutableStateList()
            }

            values
        }

        // Fields appear in the iteration order of the parameters map, each under its title.
        for ((id, parameter) in parameters) {
            val name = parameter.title

            // Every branch follows the same pattern: show argument.firstOrNull(), and on change
            // replace the list's contents so that it holds the new argument or, on null, nothing.
            when (parameter.type) {
                DxtUserConfigParameterType.STRING -> {
                    // Skips a parameter that has no list. Only parameters present when the map was
                    // first built have one.
                    val argument = userArguments[id] ?: continue
                    // Masked and plain fields store the same kind of ValueArgument. Only the
                    // display differs.
                    if (parameter.sensitive) {
                        PasswordUserConfigField(
                            name = name,
                            parameter = parameter,
                            argument = argument.firstOrNull(),
                            onChange = {
                                argument.clear()
                                if (it != null) {
                                    // Clearing before adding keeps each list at zero or one entry
                                    // after any edit.
                                    argument.add(it)
                                }
                            }
                        )
                    } else {
                        StringUserConfigField(
                            name = name,
                            parameter = parameter,
                            argument = argument.firstOrNull(),
                            onChange = {
                                argument.clear()
                                if (it != null) {
                                    argument.add(it)
                                }
                            }
                        )
                    }
                }

                // Numbers are kept as text. Nothing here parses them or checks min or max, which
                // only appear in the hint.
                DxtUserConfigParameterType.NUMBER -> {
                    val argument = userArguments[id] ?: continue
                    NumberUserConfigField(
                        name = name,
                        parameter = parameter,
                        argument = argument.firstOrNull(),
                        onChange = {
                            argument.clear()
                            if (it != null) {
                                argument.add(it)
                            }
                        }
                    )
                }

                // The checkbox never reports null, so after the first click the list always holds
                // exactly one "true" or "false" value.
                DxtUserConfigParameterType.BOOLEAN -> {
                    val argument = userArguments[id] ?: continue
                    BooleanUserConfigField(
                        name = name,
                        parameter = parameter,
                        argument = argument.firstOrNull(),
                        onChange = {
                            argument.clear()
                            if (it != null) {
                                argument.add(it)
                            }
                        }
                    )
                }

                // Directories get the project-path option, so this list may hold a
                // ProjectPathArgument rather than a ValueArgument.
                DxtUserConfigParameterType.DIRECTORY -> {
                    val argument = userArguments[id] ?: continue
                    PathInputWithProjectPathOption(
                        name = name,
                        description = parameter.description,
                        argument = argument.firstOrNull(),
                        onChange = {
                            argument.clear()
                            if (it != null) argument.add(it)
                        }
                    )
                }

                // Files have no project-path option, so this list only ever holds ValueArguments.
                DxtUserConfigParameterType.FILE -> {
                    val argument = userArguments[id] ?: continue
                    FileUserConfigField(
                        name = name,
                        description = parameter.description,
                        argument = argument.firstOrNull(),
                        onChange = {
                            argument.clear()
                            if (it != null) {
                                argument.add(it)
                            }
                        }
                    )
                }
            }
        }

        // Read here, inside the composable scope, so that the click lambda can use it.
        val i18n = LocalI18n.current
        Button(i18n.tr("Add Server"), onClick = {
            onCreate(UserMcpServerConfig.StdioTemplateConfig(workingDirectory, userArguments))
        })
    }
}

/**
 * Offers no declared parameters. The token is the only input, and onCreate receives its current
 * value.
 */
@Composable
fun HttpTemplateEditingPanel(
    onCreate: (String?) -> Unit
) {
    val i18n = LocalI18n.current
    // Null until the first keystroke. Clearing the field afterwards gives "", not null, so
    // onCreate can receive an empty token.
    var authToken by remember { mutableStateOf<String?>(null) }

    VerticalZebra(verticalSpacing = 1.5.unit) {
        // No description slot is given, so the field shows only the input and its placeholder.
        Field(
            input = {
                Input(
                    value = TextFieldValue(authToken.orEmpty()), onInput = {
                        authToken = it.text
                    },
                    placeholder = i18n.tr("Auth token")
                )
            }
        )

        // Sends null if nothing was ever typed, otherwise the exact text, which may be blank.
        Button(LocalI18n.current.tr("Add Server"), onClick = { onCreate(authToken) })
    }
}

/**
 * Local text state is keyed on the string value, so a different value from the parent resets the
 * field. onInput only updates the local text, while onChange also reports the text, with blank
 * text reported as null.
 */
@Composable
private fun PasswordUserConfigField(
    name: String,
    parameter: DxtUserConfigParameter,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    // Null when there is no argument or it is not a ValueArgument, and the field then starts
    // empty.
    val value = asString(argument)

    Field(
        description = { FieldDescription(parameter) },
        input = {
            var tfv by remember(value) { mutableStateOf(TextFieldValue(value ?: "")) }

            // The kit's password input is its Input with the password transformation.
            Input(
                value = tfv,
                onInput = { tfv = it }, onChange = {
                    tfv = it
                    onChange(asValueArgument(it.text))
                },
                placeholder = name,
                visualTransformation = PasswordVisualTransformation()
            )
        }
    )
}

/**
 * Behaves like the password field, but without masking.
 */
@Composable
private fun StringUserConfigField(
    name: String,
    parameter: DxtUserConfigParameter,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    val value = asString(argument)

    Field(
        description = { FieldDescription(parameter) },
        input = {
            var tfv by remember(value) { mutableStateOf(TextFieldValue(value ?: "")) }

            Input(
                value = tfv,
                onInput = { tfv = it }, onChange = {
                    tfv = it
                    onChange(asValueArgument(it.text))
                },
                placeholder = name
            )
        }
    )
}

/**
 * The filter runs in onInput only. The text passed on by onChange is reported as given, with blank
 * text becoming null.
 */
@Composable
private fun NumberUserConfigField(
    name: String,
    parameter: DxtUserConfigParameter,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    // Used only to seed the remembered text. Later values from the parent take effect only when
    // the argument object changes.
    val value = asString(argument)

    // Unlike the text fields, this state is keyed on the argument object, not its string.
    var tfv by remember(argument) { mutableStateOf(TextFieldValue(value ?: "")) }
    Field(
        description = { FieldDescription(parameter) },
        input = {
            Input(
                value = tfv,
                onInput = { t ->
                    // Only digits and minus signs are accepted
                    val filtered = t.text.filter { it.isDigit() || it == '-' }
                    tfv = TextFieldValue(filtered, t.selection)
                },
                onChange = { tfv = it; onChange(asValueArgument(it.text)) },
                placeholder = name
            )
        }
    )
}

/**
 * Keeps no local state: the checked state is recomputed from the argument on every composition. A
 * click emits "true" or "false" as a ValueArgument.
 */
@Composable
private fun BooleanUserConfigField(
    name: String,
    parameter: DxtUserConfigParameter,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    Field(
        description = { FieldDescription(parameter) },
        input = {
            val isChecked = asBoolean(argument)
            Checkbox(
                label = name, checked = isChecked, onCheckedChange = {
                    onChange(UserMcpConfigArgument.ValueArgument(it.toString()))
                }
            )
        }
    )
}

/**
 * Has no project-path checkbox and no picker label. The displayed path always comes straight from
 * the argument.
 */
@Composable
private fun FileUserConfigField(
    name: String,
    description: String?,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    // A missing argument or a non-value argument shows as an empty path.
    val path = asString(argument).orEmpty()
    // The onValueChange lambda hands the text back unchanged after reporting it, and blank text is
    // reported as null.
    PathInput(
        path = path, onValueChange = {
            onChange(asValueArgument(it))
            it
        },
        filePickerLabel = null,
        placeholder = name, description = description
    )
}

/**
 * Combines a "use project directory" checkbox with a path input. The checkbox decides whether
 * typed paths reach the caller.
 */
@Composable
private fun PathInputWithProjectPathOption(
    name: String,
    description: String? = null,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument?,
    onChange: (UserMcpConfigArgument?) -> Unit
) {
    val i18n = LocalI18n.current

    // Keyed on the argument, so a new argument from the parent resets both the checkbox and the
    // typed path.
    var useProjectPath by remember(argument) {
        // Starts checked only when the incoming argument is already a ProjectPathArgument.
        mutableStateOf(
            argument is UserMcpConfigArgument.ProjectPathArgument
        )
    }

    // asString gives null for a ProjectPathArgument, so the field shows empty in project-path
    // mode.
    var inputPath by remember(argument) { mutableStateOf(asString(argument).orEmpty()) }
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        Checkbox(
            label = i18n.tr("Use project directory"), enabled = enabled, checked = useProjectPath, onCheckedChange = {
                useProjectPath = it

                if (useProjectPath) {
                    // Checking emits ProjectPathArgument(""). Unchecking emits the typed path as a
                    // value argument, or null when no path is typed.
                    onChange(UserMcpConfigArgument.ProjectPathArgument(""))
                } else {
                    // For example, unchecking with "/tmp" typed emits ValueArgument("/tmp"), and
                    // with "  " typed emits null.
                    onChange(asValueArgument(inputPath))
                }
            }
        )

        // Typing while unchecked sends ValueArgument(it) directly rather than through
        // asValueArgument, so blank text is sent as a value and not as null. The input is disabled
        // while the project path is in use.
        PathInput(
            path = inputPath,
            onValueChange = {
                inputPath = it
                if (!useProjectPath) {
                    // While the project path is in use, typing only updates the local text and
                    // never reaches the caller.
                    onChange(UserMcpConfigArgument.ValueArgument(it))
                }

                it
            },
            enabled = enabled && !useProjectPath,
            placeholder = name,
            description = description,
            filePickerLabel = i18n.tr("Select…")
        )
    }
}

/**
 * Only ValueArgument carries text here. Null and any other argument kind, such as
 * ProjectPathArgument, give null.
 */
private fun asString(argument: UserMcpConfigArgument?): String? {
    return (argument as? UserMcpConfigArgument.ValueArgument)?.value
}

private fun asBoolean(argument: UserMcpConfigArgument?): Boolean {
    // Kotlin's String?.toBoolean is true only for "true" in any letter case. "TRUE" gives true,
    // while "yes", "1" or null give false.
    return (argument as? UserMcpConfigArgument.ValueArgument)?.value.toBoolean()
}

/**
 * Blank or whitespace-only text counts as no value.
 */
private fun asValueArgument(s: String): UserMcpConfigArgument.ValueArgument? {
    // The text is not trimmed. " a " becomes ValueArgument(" a "), while "" and "   " become null.
    return if (s.isNotBlank()) UserMcpConfigArgument.ValueArgument(s) else null
}

/**
 * Stacks up to two lines, the parameter's description and its hint. Either line is left out when
 * it is null.
 */
@Composable
private fun FieldDescription(parameter: DxtUserConfigParameter) {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
        parameter.description?.let {
            Text(it)
        }

        fieldHint(parameter, LocalI18n.current)?.let {
            Text(it)
        }
    }
}

/**
 * Notes always appear in the order Required, Min, Max. For example, a parameter that is only given
 * max 5 yields "Max 5".
 */
private fun fieldHint(parameter: DxtUserConfigParameter, i18n: I18n): String? {
    // For example, required with min 1 and max 10 gives "Required, Min 1, Max 10", joined with the
    // default ", ".
    val notes = buildList {
        if (parameter.required) {
            add(i18n.tr("Required"))
        }

        parameter.min?.let {
            add(i18n.tr("Min {{min}}", "min" to "$it"))
        }

        parameter.max?.let {
            add(i18n.tr("Max {{max}}", "max" to "$it"))
        }
    }

    return if (notes.isNotEmpty()) {
        notes.joinToString()
    } else {
        // Null when nothing applies, so FieldDescription adds no hint line.
        null
    }
}
