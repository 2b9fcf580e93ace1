/*
 * Renders the Configuration collapsible section of an installed tool's settings. It turns an
 * InstalledToolSettingsViewState.ConfigurationSection into grouped form fields, and each edit goes
 * straight to an InstalledToolMetaViewModel callback. Which groups appear depends on
 * isDefaultConfig, the nullable customization and environment, and whether a remote environment id
 * is present. XmxField converts heap strings to whole megabytes with normalizeXmx, checks typed
 * input against the default, and sends values back with an "m" suffix. The reset button keeps its
 * own dialog-visibility state and calls the model only after confirmation.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.feed.PathWithVariables
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

@Composable
fun ConfigurationSection(
  config: InstalledToolSettingsViewState.ConfigurationSection,
  model: InstalledToolMetaViewModel
) {
  // A null remote environment id hides the Remote Development group further down.
  val remDevId = LocalRemoteEnvironmentId.current
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  val localScope = rememberCoroutineScope()
  // Expanding the section logs a FUS toolSettings event, passing the lambda argument through as
  // the generator.
  CollapsibleSection(
    summary = { Text(i18n.tr("Configuration")) },
    title = i18n.tr("Configuration"),
    onExpandSection = {
      statisticsManager.logger.logVararg(
        Fus.Counters.UI.toolSettings
      ) {
        action = FusEnums.UIAction.EXPAND_SECTION
        generator = it
        section = FusEnums.SelfSettingsSection.CONFIGURATION
      }
    }
  ) {
    // The Launch group with the display-name field appears only when the view state carries a
    // customization.
    if (config.customization != null) {
      Section(trl("Launch")) {
        DisplayNameField(
          value = config.customization.displayName,
          onInput = model::setDisplayName
        )
      }
    }

    Section(trl("IDE")) {
      // The directory inputs are enabled only for the default configuration.
      IDEDirectoriesInput(
        ideDirectories = config.directories,
        onChange = model::setDirectories,
        enabled = config.isDefaultConfig,
        validateConfig = model::validateConfig,
        validateSystem = model::validateSystem,
        validatePlugins = model::validatePlugins,
        validateLogs = model::validateLogs
      )
    }

    Section(trl("Runtime")) {
      JdkPicker(
        jdk = config.jdk,
        onChange = model::setJDK,
        takeUIEvent = model::consumeUIEvent
      )

      XmxField(
        xmx = config.xmx,
        defaultXmx = config.defaultXmx,
        onChange = { xmx ->
          if (config.isDefaultConfig) {
            model.setDefaultVmOptions(InstalledToolVmOptions(xmx = xmx))
          } else {
            model.setAdvancedVmOptions(
              InstalledToolAdvancedVmOptions(
                xmx = xmx,
                xss = config.xss,
                additionalJvmOptions = config.additionalJvmOptions,
                continueDialogWithAdditionalJvmOptions = config.continueDialogWithAdditionalJvmOptions
              )
            )
          }
        }
      )

      EditJvmOptionsField(onClick = model::editJvmOptions)
    }

    // Remote development settings need both a remote environment id and a tool that is not inside
    // the tools subfolder.
    if (remDevId != null && !model.isInsideToolsSubfolder) {
      Section(trl("Remote Development")) {
        RemoteDevelopmentSettingsField(remoteDevelopmentConfig = config.remoteDevelopmentConfig)
      }
    }


    if (config.environment != null && !config.isDefaultConfig) {
      Section(trl("Environment")) {
        // Keying on currentEnvironmentId discards the picker's remembered state whenever the
        // selected environment changes.
        key(config.environment.currentEnvironmentId) {
          EnvironmentPicker(
            environment = config.environment,
            onSave = model::setEnvironment,
            onEdit = model::editEnvironment
          )
        }
      }
    }

    // Resetting applies only to non-default configurations.
    if (!config.isDefaultConfig) {
      Section(trl("Restore")) {
        ResetAllSettingsField(
          toolName = model.buildName,
          onConfirm = model::resetAllSettings
        )
      }
    }

  }
}

@Composable
internal fun DisplayNameField(
  value: TextFieldValue,
  onInput: (TextFieldValue) -> Unit
) {
  val i18n = LocalI18n.current
  // Top padding is zero while start, end and bottom come from DefaultFieldPaddings, with start and
  // end always resolved left-to-right.
  Field(paddings =
    PaddingValues(
      start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
      top = 0.unit,
      end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
      bottom = DefaultFieldPaddings.calculateBottomPadding())
  ) {
    Input(
      value = value,
      onInput = onInput,
      leadingInputContent = i18n.tr("Display name"),
    )
  }
}

/**
 * Any unparsable text, including an empty string, becomes 0 rather than failing.
 */
private fun String.toLongOrZero(): Long = toLongOrNull() ?: 0L

/**
 * Converts a JVM heap string to whole megabytes using integer division and a case-insensitive unit
 * suffix: "2g" gives 2048, "512M" gives 512, "1048576k" gives 1024, a bare byte count such as
 * "536870912" gives 512, and "" or "1.5g" give 0.
 */
@VisibleForTesting
fun normalizeXmx(xmx: String): Long = when (xmx.lastOrNull()) {
  'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
  'm', 'M' -> xmx.dropLast(1).toLongOrZero()
  'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
  else -> xmx.toLongOrZero() / 1024 / 1024
}

@Composable
internal fun XmxField(
  xmx: String?,
  defaultXmx: String,
  onChange: (String) -> Unit
) {
  val i18n = LocalI18n.current
  // A null xmx stays null here and is shown as an empty field.
  val normalizedXmx = xmx?.let(::normalizeXmx)
  // The default limit is recomputed only when defaultXmx changes. For example, "2g" becomes 2048,
  // the minimum allowed input.
  val normalizedDefaultXmx = remember(defaultXmx) { normalizeXmx(defaultXmx) }
  val currentXmx = normalizedXmx?.toString() ?: ""
  val textFieldValue = TextFieldValue(
    text = currentXmx,
    selection = TextRange(currentXmx.length))
  // Keyed on currentXmx, so a new value from the model replaces whatever is being typed.
  val inputValueState = remember(currentXmx) { mutableStateOf(textFieldValue) }
  val input = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }
  // Only non-empty text that is not a whole number counts as invalid. An empty field is not an
  // error.
  val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy()) { input.value.isNotEmpty() && input.value.toLongOrNull() == null }
  // Numbers below the default count as out of range. With a default of 2048, typing 1024 triggers
  // this.
  val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy()) { input.value.toLongOrNull()?.let { it < normalizedDefaultXmx } ?: false }
  // Valid means neither invalid nor out of range, so an empty field is valid. The three states
  // never hold at once, so at most one message below is visible.
  val isValidXmxState = derivedStateOf(structuralEqualityPolicy()) { !isInvalidXmxState.value && !isOutOfRangeXmxState.value }
  Field(aboveContent = {
    Box(contentAlignment = Alignment.TopStart) {
      FastFadeInOut(visible = isValidXmxState.value) {
        xmxFieldValidContent(normalizedDefaultXmx)
      }
      FastFadeInOut(visible = isInvalidXmxState.value) {
        xmxFieldInvalidContent()
      }
      FastFadeInOut(visible = isOutOfRangeXmxState.value) {
        xmxFieldOutOfRangeContent(normalizedDefaultXmx)
      }
    }
  }) {
    // Remembered without a key, so this copy keeps the last typed value and its selection across
    // changes to currentXmx.
    var copyInputValueState by remember { mutableStateOf(textFieldValue) }
    // When the model echoes back exactly the typed text, the copy is shown so the user's cursor
    // position survives. Otherwise the freshly keyed state with the model's value is shown.
    val inputValue = if (currentXmx == copyInputValueState.text) copyInputValueState else inputValueState.value

    Row(
      verticalAlignment = Alignment.CenterVertically
    ) {
      Label(
        text = i18n.tr("Maximum heap size"),
        modifier = Modifier.alignByBaseline()
      )
      Spacer(modifier = Modifier.width(1.unit))
      Input(
        value = inputValue,
        modifier = Modifier.alignByBaseline().width(7.unit).testTag("heapSize"),
        isError = !isValidXmxState.value,
        maximumString = "$normalizedDefaultXmx",
        onInput = { newValue ->
          inputValueState.value = newValue
          copyInputValueState = newValue
          if (isValidXmxState.value) {
            // Sends an update only for non-empty input that differs from the current megabyte
            // value, adding the "m" suffix. Typing 4096 while at 2048 sends "4096m"; retyping 2048
            // sends nothing.
            val inputText = newValue.text
            if (inputText.isNotEmpty() &&
                inputText.toLongOrNull() != normalizedXmx) onChange("${inputText}m")
          }
        }
      )
      Spacer(modifier = Modifier.width(1.unit))
      Text(
        text = i18n.tr("MB"),
        modifier = Modifier.alignByBaseline()
      )
    }
  }
}

@Composable
internal fun DataLocationInput(
  dataLocation: String,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String)? = null
) {
  val i18n = LocalI18n.current
  // The onSelect lambda forwards the chosen path to onChange and returns it unchanged as the
  // field's text.
  PathInput(
    path = dataLocation,
    onSelect = {
      onChange(it)
      it
    },
    title = i18n.tr("System, config and logs directory"),
    validate = validate,
    chooseText = i18n.tr("Select…"),
    enabled = enabled
  )
}

@Composable
private fun IDEDirectoryInput(
  path: String,
  name: LocalizableString,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: ((String) -> String)? = null
) {
  val i18n = LocalI18n.current
  // The same selection-passing pattern as DataLocationInput, with the title taken from the
  // localizable name.
  PathInput(
    path = path,
    onSelect = {
      onChange(it)
      it
    },
    title = name.localize(i18n),
    validate = validate,
    chooseText = i18n.tr("Select…"),
    enabled = enabled
  )
}

@Composable
internal fun IDEDirectoriesInput(
  ideDirectories: IDEDirectories,
  onChange: (IDEDirectories) -> Unit,
  enabled: Boolean = true,
  validateConfig: ((String) -> String)? = null,
  validateSystem: ((String) -> String)? = null,
  validatePlugins: ((String) -> String)? = null,
  validateLogs: ((String) -> String)? = null
) {
  // Each input shows an empty string for a null directory. A change copies the whole
  // IDEDirectories with only that entry replaced by a PathWithVariables wrapping the raw text.
  IDEDirectoryInput(ideDirectories.config?.value ?: "", trl("Config directory"), { onChange(ideDirectories.copy(config = PathWithVariables(it))) }, enabled, validateConfig)
  IDEDirectoryInput(ideDirectories.system?.value ?: "", trl("System directory"), { onChange(ideDirectories.copy(system = PathWithVariables(it))) }, enabled, validateSystem)
  IDEDirectoryInput(ideDirectories.plugins?.value ?: "", trl("Plugins directory"), { onChange(ideDirectories.copy(plugins = PathWithVariables(it))) }, enabled, validatePlugins)
  IDEDirectoryInput(ideDirectories.logs?.value ?: "", trl("Logs directory"), { onChange(ideDirectories.copy(logs = PathWithVariables(it))) }, enabled, validateLogs)
}

@Composable
internal fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    Link(
      text = i18n.tr("Edit JVM options…"),
      modifier = Modifier.testTag("editJvmOptionsButton")
    ) {
      // The editor-open event is always logged as a mouse action before the callback runs.
      statisticsManager.logger.log(
        Fus.Counters.UI.VMOptions,
        FusEnums.UIAction.OPEN,
        FusEnums.UIGenerator.MOUSE
      )
      onClick()
    }
  }
}

@Composable
internal fun ResetAllSettingsField(
  toolName: String,
  onConfirm: () -> Unit
) {
  val i18n = LocalI18n.current
  // Local flag that decides whether the confirmation dialog is composed. It is set only by the
  // button below.
  var resetAllSettingsDialogState by remember { mutableStateOf(false) }
  if (resetAllSettingsDialogState) {
    ResetAllSettingsDialog(
      toolName = toolName,
      onConfirm = {
        onConfirm()
        resetAllSettingsDialogState = false
      },
      onCancel = { resetAllSettingsDialogState = false }
    )
  }
  Field {
    Button(
      text = i18n.tr("Reset all settings…"),
      onClick = { resetAllSettingsDialogState = true },
      isDangerous = true
    )
  }
}

@Composable
fun ResetAllSettingsDialog(
  toolName: String,
  onConfirm: () -> Unit,
  onCancel: () -> Unit
) {
  val i18n = LocalI18n.current
  // Both the OK and Cancel actions delegate directly to the caller, which owns the visibility
  // state.
  Dialog(
    title = i18n.tr("Reset"),
    onOk = { onConfirm() },
    isOkStatusDangerous = true,
    cancelText = i18n.tr("Cancel"),
    onCancel = { onCancel() }
  ) {
    Column {
      // The {{toolName}} and {{ideServicesName}} placeholders are filled from the named pairs
      // passed to tr.
      Text(
        text = i18n.tr("VM options, installed and disabled plugins for {{toolName}} will be reset to the state provided by {{ideServicesName}}.",
          "toolName" to toolName,
          "ideServicesName" to "JetBrains IDE Services")
      )
      Text(
        text = i18n.tr("This operation cannot be undone.")
      )
    }
  }
}
