/*
 * Lets the user either use the project path or type a path for an MCP config argument, holding
 * both choices in local Compose state seeded from the argument and passing each change up through
 * onChange.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.form.PathInput
import org.jetbrains.crystal.Checkbox

// Draws a project-path checkbox and a path input field for an MCP configuration argument.
@Composable
private fun PathInput(
  label: String,
  description: String? = null,
  enabled: Boolean = true,
  argument: UserMcpConfigArgument,
  onChange: (UserMcpConfigArgument) -> Unit
) {
  val i18n = LocalI18n.current

  // Keyed on argument, so both states are rebuilt from scratch whenever the caller passes a
  // different argument; the box starts checked only for a ProjectPathArgument.
  val useProjectPath = remember(argument) { mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument) }
  // Any argument other than a ValueArgument starts the field empty.
  val inputPath = remember(argument) { mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value ?: "") }

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Checkbox(
      label = "Use project path",
      checked = isUsingProjectPath(useProjectPath),
      onChange = remember(useProjectPath, onChange) {
        { onProjectPathToggled(onChange, useProjectPath, it) }
      },
      enabled = enabled
    )

    // This call resolves to the imported form PathInput, since it passes value and placeholder;
    // the field is disabled while the project-path box is checked.
    PathInput(
      label = label,
      description = description,
      value = currentInputPath(inputPath),
      onChange = remember(inputPath, useProjectPath, onChange) {
        { onInputPathChanged(onChange, inputPath, useProjectPath, it) }
      },
      enabled = enabled && !isUsingProjectPath(useProjectPath),
      placeholder = i18n.tr("Select…")
    )
  }
}
