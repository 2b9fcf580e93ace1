/*
 * Binds the shell scripts location setting to a path input. The shown value comes from the
 * launchers directory manager, edits go through updateShellScriptsLocation into the settings flow,
 * and each typed path is checked by validateShellScriptsLocation.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.shell.ShellLaunchersDirectoryManager
import com.jetbrains.toolbox.shell.model.ShellLaunchersDirectoryValidationResults
import com.jetbrains.toolbox.ui.components.form.PathInput
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n

class ShellScriptsLocationField(
  private val shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
  private val i18n: I18n,
  private val settingsManager: SettingsManager,
) {

  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // A null display path is shown as an empty field.
    PathInput(
      value = shellLaunchersDirectoryManager.launchersDirectoryDisplayPath ?: "",
      onValueChange = { newLocation ->
        updateShellScriptsLocation(
          settingsManager,
          shellLaunchersDirectoryManager,
          newLocation
        )
      },
      button = i18n.tr("Change…"),
      label = i18n.tr("Shell scripts location"),
      hint = shellLaunchersDirectoryManager.defaultDirectory.toString(),
      description = i18n.tr("Specify a directory from the system PATH where the generated command line scripts for every installed tool will be stored"),
      validate = { pathInput -> validateShellScriptsLocation(shellLaunchersDirectoryManager, i18n, pathInput) },
    )
  }

  private fun updateShellScriptsLocation(
    settingsManager: SettingsManager,
    shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    newLocation: String,
  ): String {
    // An empty location falls back to the default directory, which is added to PATH
    val locationToSet = if (newLocation.isEmpty()) {
      // For example, clearing the field first adds the default directory to PATH and then stores
      // its string form, so the setting never holds an empty location.
      shellLaunchersDirectoryManager.addDefaultDirectoryToPath()
      shellLaunchersDirectoryManager.defaultDirectory.toString()
    } else {
      newLocation
    }
    // update on the state flow reapplies the lambda until its compare-and-set succeeds, and it
    // copies both levels so that only shellScripts.location changes.
    settingsManager.settings.update { it.copy(shellScripts = it.shellScripts.copy(location = locationToSet)) }
    return locationToSet
  }

  private fun validateShellScriptsLocation(
    shellLaunchersDirectoryManager: ShellLaunchersDirectoryManager,
    i18n: I18n,
    pathInput: String,
  ): String? {
    // Only an Error that carries a message yields text, localized with i18n; any other result
    // gives null.
    return when (val result = shellLaunchersDirectoryManager.validateDirectory(pathInput)) {
      is ShellLaunchersDirectoryValidationResults.Error -> result.message?.localize(i18n)
      else -> null
    }
  }

}
