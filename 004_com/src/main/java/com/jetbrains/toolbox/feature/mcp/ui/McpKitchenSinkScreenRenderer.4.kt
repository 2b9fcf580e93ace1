/*
 * Edits a UserMcpConfigArgument as either a typed path value or the project path, keeping checkbox
 * and text state locally and reporting each change through onChange.
 */
package com.jetbrains.toolbox.feature.mcp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.feature.mcp.config.UserMcpConfigArgument
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Checkbox

// Path field with a checkbox that switches the argument to the project path;
// the field is disabled while the checkbox is checked.
@Composable
private fun PathInput(
  label: String,
  description: String? = null,
  enabled: Boolean = true,
  argument: UserMcpConfigArgument?,
  onChange: (UserMcpConfigArgument) -> Unit,
) {
  val i18n = LocalI18n.current
  // Both states are keyed on argument, so a new argument from the caller resets them; a
  // non-ValueArgument seeds the text as empty.
  val useProjectPath = remember(argument) { mutableStateOf(argument is UserMcpConfigArgument.ProjectPathArgument) }
  val inputPath = remember(argument) { mutableStateOf((argument as? UserMcpConfigArgument.ValueArgument)?.value ?: "") }
  Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Checkbox(
      text = "Use project path",
      checked = useProjectPath.value,
      enabled = enabled,
      onCheckedChange = remember(useProjectPath, onChange) {
        {
          useProjectPath.value = it

          // Unchecking only changes local state and calls nothing, so the caller's argument stays
          // ProjectPathArgument until a path is edited.
          if (it) {
            onChange(UserMcpConfigArgument.ProjectPathArgument)
          }
        }
      },
    )
    // This resolves to the imported PathInput because the private overload has no path or
    // onPathChange parameters.
    PathInput(
      label = label,
      description = description,
      path = inputPath.value,
      enabled = enabled && !useProjectPath.value,
      selectPathButtonText = i18n.tr("Select…"),
      onPathChange = remember(inputPath, useProjectPath, onChange) {
        {
          inputPath.value = it
          // Every keystroke or picked path emits a fresh ValueArgument.
          onChange(UserMcpConfigArgument.ValueArgument(it))
        }
      }
    )
  }
}
