/*
 * Lets the user pick between the project path and a typed path for one config argument, and
 * reports each choice through onChange. Both local states are rebuilt from the argument, so a new
 * value from the caller resets them. The checkbox switches between the two kinds of argument. The
 * path field is disabled while the project path is used, and each edit reports a ValueArgument.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox

// Draws a project-path checkbox and a path field built from the given argument.
@Composable
private fun PathInput(
    label: String,
    description: String? = null,
    enabled: Boolean = true,
    argument: UserMcpConfigArgument,
    onChange: (UserMcpConfigArgument) -> Unit,
) {
    val i18n = LocalI18n.current
    // Keyed on argument, so a new argument from the caller rebuilds this flag.
    val useProjectPath = remember(argument) {
        mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument)
    }

    // Any argument that is not a ValueArgument starts the field empty, so turning the checkbox off
    // then reports ValueArgument("").
    val inputPath = remember(argument) {
        mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value ?: "")
    }

    Column(
        modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        Checkbox(
            label = "Use project path",
            isSelected = useProjectPath.value, onSelectionChange = {
                useProjectPath.value = it
                // Switching the project path off reports the current path field value
                if (it) onChange(UserMcpConfigArgument.ProjectPathArgument)
                else onChange(UserMcpConfigArgument.ValueArgument(inputPath.value))
            }, enabled = enabled
        )


        // The qualified name calls the shared form component, not this private function of the
        // same name. The lambda returns the text unchanged.
        com.jetbrains.toolbox.ui.components.form.PathInput(
            value = inputPath.value,
            onValueChange = {
                inputPath.value = it
                onChange(UserMcpConfigArgument.ValueArgument(it))
                return@PathInput it
            },
            placeholder = i18n.tr("Select…"),
            enabled = enabled && !useProjectPath.value,
            label = label,
            description = description
        )
    }
}
