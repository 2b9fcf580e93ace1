/*
 * Builds the collapsible "Configuration" section of an installed tool's settings in Compose, in
 * two variants. One reads the tool model directly and hands each edit to
 * applicationManager.launch. The other reads a prepared view state and gets its handlers from
 * view-model helpers. Both log an expand event and then show the display name, install location, a
 * Windows-only run-as-admin toggle, IntelliJ-only heap, data-location, JVM-options and reset
 * fields, and a shell-script name field. The heap field converts values to megabytes with
 * normalizeXmx and checks them against the default. The reset field asks for confirmation through
 * a dialog whose visibility is kept in remembered state.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.LayoutDirection

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntryModel
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.ui.LocalApplicationManager
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.COPY_BUTTON_SIZE
import com.jetbrains.toolbox.ui.components.CopyToClipboardButton
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Model-driven variant: each edit passes its new value to a setter inside
 * applicationManager.launch, so the UI does not wait for the write to finish.
 */
@Composable
fun ConfigurationSection(tool: ApplicationManagerModelLocalEntryModel) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  CollapsibleSection(title = i18n.tr("Configuration"),
                     onExpand = {
                       statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                         action = FusEnums.UIAction.EXPAND_SECTION
                         generator = it
                         section = FusEnums.SelfSettingsSection.CONFIGURATION
                       }
                     }) {
    val osIntegration = LocalOsIntegration.current
    val applicationManager = LocalApplicationManager.current
    DisplayNameField(tool.settings?.customName) {
      applicationManager.launch { setDisplayName(applicationManager, tool, it) }
    }
    InstallLocationField(tool.fullPath, tool.displayPath)
    // Shown on Windows only. A tool with no settings object shows the toggle as off.
    if (OS.isWindows()) {
      BooleanPreference(label = i18n.tr("Run as administrator"),
                        value = tool.settings?.runAsAdmin ?: false,
                        onChange = {
                          applicationManager.launch { setRunAsAdmin(applicationManager, tool, it) }
                        })
    }
    val intellijSettings = tool.settingsModel.intellij
    if (intellijSettings != null) {
      XmxField(xmx = intellijSettings.xmx, defaultXmx = intellijSettings.defaultXmx) {
        applicationManager.launch { setXmx(applicationManager, tool, intellijSettings, it) }
      }
      DataLocationInput(dataLocation = intellijSettings.dataLocation, onChange = {
        applicationManager.launch { setDataLocation(applicationManager, tool, intellijSettings, it) }
      })
      EditJvmOptionsField {
        applicationManager.launch { editJvmOptions(applicationManager, tool, osIntegration) }
      }
      // collectAsState recomposes when solidConfig changes, so the reset link appears and
      // disappears as that value becomes non-null or null.
      val config by LocalEnterpriseConfigManager.current.solidConfig.collectAsState()
      if (config != null) {
        ResetAllSettingsField(tool.name) {
          applicationManager.launch { resetAllSettings(applicationManager, tool) }
        }
      }
    }
    val hasIntelliJSettings = tool.settingsModel.intellij != null
    val isFleet = tool.feedItem.applicationType == WellKnownApplications.fleet
    // Script names apply only to tools with IntelliJ settings or to the Fleet type. A missing
    // custom name shows as empty, and a missing default falls back to a translated placeholder.
    val canHaveScripts = hasIntelliJSettings || isFleet
    if (canHaveScripts) {
      ShellScriptNameField(tool.settings?.shellScript ?: "", tool.settingsModel.shellScripts?.shellScriptDefaultName ?: i18n.tr(
        "<not specified>")) {
        applicationManager.launch { setShellScriptName(tool, it, applicationManager) }
      }
    }
  }
}

/**
 * View-state variant: the nullable intellijSettings and shellScript sub-states decide which fields
 * appear.
 */
@Composable
fun ConfigurationSection(config: InstalledToolSettingsViewState.ConfigurationSection, model: InstalledToolMetaViewModel) {
  val statisticsManager = LocalStatisticsManager.current
  val i18n = LocalI18n.current
  // This scope is tied to the composition, so a pending JVM-options launch is cancelled when the
  // section leaves the screen.
  val localScope = rememberCoroutineScope()
  CollapsibleSection(title = i18n.tr("Configuration"),
                     onExpand = {
                       statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
                         action = FusEnums.UIAction.EXPAND_SECTION
                         generator = it
                         section = FusEnums.SelfSettingsSection.CONFIGURATION
                       }
                     }) {
    DisplayNameField(config.displayName, displayNameInput(model))
    InstallLocationField(config.fullInstallLocation, config.displayInstallLocation)
    if (OS.isWindows()) {
      BooleanPreference(label = i18n.tr("Run as administrator"),
                        value = config.runAsAdmin,
                        onChange = runAsAdminInput(model))
    }
    config.intellijSettings?.let { intellijSettings ->
      val osIntegration = LocalOsIntegration.current
      Field {
        IntelliJFieldContent(intellijSettings, model, i18n, osIntegration)
      }
      // Keying remember on model and intellijSettings reuses the same handler across
      // recompositions until either of them changes.
      XmxField(xmx = intellijSettings.xmx, defaultXmx = intellijSettings.defaultXmx, onChange = remember(model, intellijSettings) { xmxInput(model, intellijSettings) })
      // The data-location field is hidden when useDefaultVmOptions is true.
      if (!intellijSettings.useDefaultVmOptions) {
        DataLocationInput(dataLocation = intellijSettings.dataLocation, onChange = remember(model, intellijSettings) { dataLocationInput(model, intellijSettings) })
      }
      EditJvmOptionsField {
        localScope.launch { openJvmOptionsEditor(model) }
      }
      // Unlike the model-driven variant, this variant gates the reset field on the enterprise
      // connection flag rather than on a config value.
      val isEnterpriseConnected by LocalEnterpriseConfigManager.current.isConnected().collectAsState()
      if (isEnterpriseConnected) {
        ResetAllSettingsField(toolName = config.resetAllSettingsToolName, onConfirm = remember(model) { resetAllSettingsAction(model) })
      }
    }
    config.shellScript?.let { shellScript ->
      ShellScriptNameField(shellScript.name, defaultName = shellScript.defaultName, onChange = shellScriptNameInput(model))
    }
  }
}

/**
 * Top padding is zero. The other sides reuse DefaultFieldPaddings resolved for left-to-right
 * layout, whatever the real layout direction is. A null value shows as empty text.
 */
@Composable
private fun DisplayNameField(value: String?, onInput: (String) -> Unit) {
  val i18n = LocalI18n.current
  Field(paddings = PaddingValues(
    start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
    top = 0.unit,
    end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
    bottom = DefaultFieldPaddings.calculateBottomPadding()
  )) {
    Input(value ?: "", onValueChange = onInput, label = i18n.tr("Display name"))
  }
}


/**
 * The visible text is displayPath, while both the copy button and "Show…" act on fullPath.
 */
@Composable
private fun InstallLocationField(fullPath: String, displayPath: String) {
  val i18n = LocalI18n.current
  val osIntegration = LocalOsIntegration.current
  Field(label = {
    Label(i18n.tr("Install location"))
  }, trailing = {
    CopyToClipboardButton(content = fullPath,
                          description = i18n.tr("Copy path to clipboard"))
  }, footer = {
    LinkButton(i18n.tr("Show…"), onClick = { osIntegration.openPath(fullPath) })
  }) {
    // The minimum height matches the copy button, so the row keeps the button's height even with
    // short text.
    Text(displayPath, modifier = Modifier.heightIn(min = COPY_BUTTON_SIZE))
  }
}

// Converts a JVM heap size value (plain bytes or with a k/m/g suffix) to megabytes.
fun normalizeXmx(xmx: String): Long {
  // The unit is chosen by the last character. "2g" gives 2 * 1024 = 2048 and "750m" gives 750.
  // "512k" gives 0 because of integer division. A plain "2147483648" gives 2048. Unparsable or
  // empty input gives 0.
  return when (xmx.lastOrNull()) {
    'k', 'K' -> {
      xmx.dropLast(1).toLongOrZero() / 1024
    }
    'm', 'M' -> {
      xmx.dropLast(1).toLongOrZero()
    }
    'g', 'G' -> {
      xmx.dropLast(1).toLongOrZero() * 1024
    }
    else -> {
      xmx.toLongOrZero() / 1024 / 1024
    }
  }
}

/**
 * A non-numeric string becomes 0 instead of throwing.
 */
private fun String.toLongOrZero(): Long = toLongOrNull() ?: 0

/**
 * remember has no keys here, so the default and the initial text are computed at first composition
 * and then kept, even if xmx or defaultXmx change later.
 */
@Composable
private fun XmxField(xmx: String?, defaultXmx: String, onChange: (String) -> Unit) {
  val i18n = LocalI18n.current
  val normalizedDefaultXmx = remember { normalizeXmx(defaultXmx) }
  val inputValueState = remember { mutableStateOf((if (xmx != null) normalizeXmx(xmx) else normalizedDefaultXmx).toString()) }

  // True for non-empty text that is not a whole number, such as "12a". An empty field is not
  // invalid.
  val isInvalidXmx by remember { derivedStateOf { inputValueState.value.isNotEmpty() && inputValueState.value.toLongOrNull() == null } }
  // True when a parsed value is below the default. For example, with a default of "750m" an input
  // of 512 is out of range. Unparsable or empty text gives false.
  val isOutOfRangeXmx by remember { derivedStateOf { inputValueState.value.toLongOrNull()?.let { it < normalizedDefaultXmx } ?: false } }
  // The invalid and out-of-range flags cannot both be true, so exactly one of the three footer
  // hints is visible. Empty input counts as valid.
  val isValidXmx by remember { derivedStateOf { !isInvalidXmx && !isOutOfRangeXmx } }

  // The Box stacks the hints on top of each other, and the fades swap them in place.
  Field(footer = {
    Box {
      FastFadeInOut(visible = isValidXmx) {
        XmxValidHint(i18n, normalizedDefaultXmx)
      }
      FastFadeInOut(visible = isInvalidXmx) {
        XmxInvalidHint(i18n = i18n)
      }
      FastFadeInOut(visible = isOutOfRangeXmx) {
        XmxOutOfRangeHint(i18n, normalizedDefaultXmx)
      }
    }
  }) {
    Row(horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically) {
      Label(i18n.tr("Maximum heap size"), Modifier.alignByBaseline())
      Spacer(Modifier.width(1.unit))
      // The handler from xmxInputChanged is built during composition with the isValidXmx value of
      // that composition. The placeholder shows the default in megabytes.
      Input(value = inputValueState.value, modifier = Modifier.alignByBaseline().width(7.unit).testTag("heapSize"),
            isInvalidInput = !isValidXmx,
            onValueChange = xmxInputChanged(onChange, inputValueState, isValidXmx, normalizedDefaultXmx), placeholder = normalizedDefaultXmx.toString())
      Spacer(Modifier.width(1.unit))
      Text(i18n.tr("MB"), Modifier.alignByBaseline())
    }
  }
}

/**
 * The onInput lambda forwards the text to onChange and returns it unchanged to PathInput.
 */
@Composable
private fun DataLocationInput(dataLocation: String, onChange: (String) -> Unit, enabled: Boolean = true, validate: ((String) -> String)? = null) {
  val i18n = LocalI18n.current
  PathInput(value = dataLocation, onInput = {
    onChange(it)
    it
  },
            label = i18n.tr("System, config and logs directory"),
            browseButtonText = i18n.tr("Select…"), isEnabled = enabled, validate = validate)
}

/**
 * The open event is logged with the mouse generator before the caller's onClick runs.
 */
@Composable
private fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    LinkButton(i18n.tr("Edit JVM options…"), onClick = {
      statisticsManager.logger.log(Fus.Counters.UI.vMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
      onClick()
    }, modifier = Modifier.testTag("editJvmOptionsButton"))
  }
}

/**
 * The dialog is composed only while the remembered flag is true. Confirm runs onConfirm first and
 * then clears the flag. Cancel only clears the flag.
 */
@Composable
private fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
  val i18n = LocalI18n.current
  val resetAllSettingsDialog = remember { mutableStateOf(false) }
  if (resetAllSettingsDialog.value) {
    ResetAllSettingsDialog(toolName, {
      onConfirm()
      resetAllSettingsDialog.value = false
    }) {
      resetAllSettingsDialog.value = false
    }
  }
  Field {
    LinkButton(i18n.tr("Reset all settings…"), onClick = resetAllSettingsDialogAction(resetAllSettingsDialog), destructive = true)
  }
}

/**
 * A dismiss request from outside the buttons is handled the same as Cancel.
 */
@Composable
fun ResetAllSettingsDialog(toolName: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
  val i18n = LocalI18n.current
  Dialog(title = i18n.tr("Reset settings"), onDismissRequest = { onCancel() }, confirmButtonText = i18n.tr("Reset"),
         dismissButtonText = i18n.tr("Cancel"), onCommit = { onConfirm() }, destructive = true) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      // The tool name is inserted into the string before it is passed to i18n.tr.
      Text(i18n.tr("VMOptions, installed and disabled plugins for $toolName will be reset to the state provided by the Toolbox Enterprise."))
      Text(i18n.tr("This operation cannot be undone."))
    }
  }
}
