/*
 * Builds the body of a collapsible configuration section for an installed tool. It shows a
 * display-name field, optional admin and split-mode toggles, IntelliJ settings inputs and a shell
 * script name field. Each optional part renders only when its piece of the section state is
 * non-null. User edits flow back through model callbacks that build updated settings copies.
 * Callbacks are remembered with keys so they are rebuilt when the model or the captured settings
 * change.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import name.kropp.kotlinx.gettext.I18n

import org.jetbrains.crystal.layout.CollapsibleColumnScope

@Composable
internal fun ConfigurationSectionContent(
  model: InstalledToolMetaViewModel,
  config: InstalledToolSettingsViewState.ConfigurationSection,
  localScope: CoroutineScope,
  i18n: I18n
): @Composable (CollapsibleColumnScope.() -> Unit) = {
  var displayName by remember { mutableStateOf(TextFieldValue(config.displayName ?: "")) }

  val onDisplayNameChange = remember(model) {
    { newValue: TextFieldValue ->
      if (newValue.text != displayName.text) {
        // Empty text becomes null, so clearing the field passes null to the model rather than an
        // empty name.
        val normalizedDisplayName = newValue.text.ifEmpty { null }
        model.onCustomNameChanged(normalizedDisplayName)
      }
      // This is stored on every change, including cursor or selection moves that the check above
      // does not send to the model, so the field keeps its caret.
      displayName = newValue
    }
  }

  DisplayNameField(
    value = displayName,
    onInput = onDisplayNameChange
  )

  config.runAsAdmin?.let { runAsAdmin ->
    val onChange = remember(model) { model::toggleRunAsAdmin }
    // Rendered only when runAsAdmin is non-null; the let skips the toggle otherwise.
    BooleanPreference(
      title = i18n.tr("Run as administrator"),
      value = runAsAdmin,
      onChange = onChange
    )
  }

  config.runInSplitMode?.let { runInSplitMode ->
    val onChange = remember(model) { model::toggleRunInSplitMode }
    BooleanPreference(
      title = "Run in Split mode",
      value = runInSplitMode,
      onChange = onChange
    )
  }

  config.intellijSettings?.let { settings ->
    val osIntegration = LocalOsIntegration.current
    // Keyed on the location so breakable is recomputed only when it changes; a null location gives
    // an empty string.
    val defaultLocation = remember(settings.defaultSettingsLocation) {
      breakable(settings.defaultSettingsLocation?.toString() ?: "", File.separatorChar)
    }
    Field {
      intellijSettingsContent(
        settings = settings,
        model = model,
        defaultLocation = defaultLocation,
        i18n = i18n,
        osIntegration = osIntegration
      )
    }


    val xmx = settings.xmx
    val defaultXmx = settings.defaultXmx

    // Keyed on settings so the lambda copies from the current settings; without the key it would
    // copy an old snapshot and drop newer field values.
    val onXmxChange = remember(model, settings) {
      { value: String ->
        model.onIntellijSettingsChanged(settings.copy(xmx = value))
      }
    }

    XmxField(xmx, defaultXmx, onXmxChange)

    // The directory inputs appear only when default VM options are not in use.
    if (!settings.useDefaultVmOptions) {
      val ideDirectories = settings.ideDirectories
      // The advanced flag picks either the full directories editor or a single data-location
      // input, never both.
      if (settings.advancedIDEDirectoryManagementEnabled) {
        val onIDEDirectoriesChange = remember(model, settings) {
          { directories: IDEDirectories ->
            model.onIntellijSettingsChanged(settings.copy(ideDirectories = directories))
          }
        }

        IDEDirectoriesInput(ideDirectories, onIDEDirectoriesChange)
      } else {
        val location = settings.dataLocation
        // Unlike the other inputs, this change goes to onDataLocationChanged rather than
        // onIntellijSettingsChanged.
        val onDataLocationChange = remember(model, settings) {
          { value: String ->
            model.onDataLocationChanged(settings.copy(dataLocation = value))
          }
        }

        DataLocationInput(location, onDataLocationChange)
      }
    }

    val onVmOptionsClick: () -> Unit = remember(localScope, model) {
      {
        // The edit runs as a coroutine in localScope, so the click handler returns at once.
        localScope.launch { model.launchJvmOptionsEdit() }
      }
    }

    EditJvmOptionsField(onVmOptionsClick)

    val enterpriseState = LocalEnterpriseConfigManager.current
    // collectAsState recomposes when the connection state changes, so the reset field appears or
    // disappears with it.
    val isEnterpriseConnected by enterpriseState.isConnected().collectAsState()

    val toolName = config.resetAllSettingsToolName
    if (isEnterpriseConnected) {
      val onResetAll = remember(model) { model::resetAllSettings }
      ResetAllSettingsField(toolName = toolName, onConfirm = onResetAll)
    }
  }

  config.shellScript?.let { shellScript ->
    val onShellScriptNameChange = remember(model) { model::shellScriptNameChanged }
    // Both the current name and the default name are passed to the field.
    ShellScriptNameField(shellScript.name, shellScript.defaultName, onShellScriptNameChange)
  }
}
