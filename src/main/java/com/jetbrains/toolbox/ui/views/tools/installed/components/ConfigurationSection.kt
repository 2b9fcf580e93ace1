/*
 * Renders the configuration part of an installed tool's settings page as a collapsible form and
 * sends every edit back to InstalledToolMetaViewModel. ConfigurationSection raises the input event
 * delay, ConfigurationSectionContent wraps the form in a CollapsibleSection that logs a usage
 * counter when expanded, and ConfigurationSectionColumn shows each optional part of the view state
 * only when it is non-null. Edits become copies of the current IntelliJSettings snapshot, or plain
 * values, passed to model callbacks; the composables keep only small local state for text fields
 * and the reset dialog. normalizeXmx turns java heap strings into megabytes for the heap field,
 * and the validators compare chosen directories with defaults derived from
 * defaultSettingsLocation.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.platform.paths.ExpandablePath
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.Dialog
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.views.settings.components.TerminalSettingsContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState.IntelliJSettings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.annotations.VisibleForTesting
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.IconButton
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.layout.CollapsibleColumnScope
import com.jetbrains.toolbox.ui.components.form.PathInput
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.LocalOnInputEventDelay
import org.jetbrains.crystal.RadioButtonGroup
import org.jetbrains.crystal.RadioItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HSpacer
import org.jetbrains.crystal.layout.alignedByBaseline


// Composables that render the configuration section of an installed tool's settings,
// its display name field, and the parsing of JVM memory (Xmx) values.
@Composable
fun ConfigurationSection(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel
) {
    // Every Input composed inside this provider reads 400L from LocalOnInputEventDelay, so the
    // display name, heap size and path fields below all share the same delay.
    CompositionLocalProvider(LocalOnInputEventDelay provides 400L) {
        ConfigurationSectionContent(config, model)
    }
}

/**
 * Reads the remote environment id, statistics manager and i18n from composition locals once and
 * passes them down explicitly. The coroutine scope belongs to this composition, so jobs started
 * from it, such as opening VM options, are cancelled when the section leaves composition.
 */
@Composable
private fun ConfigurationSectionContent(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel
) {
    // A non-null id means a remote environment; ConfigurationSectionColumn then skips the whole
    // IntelliJ settings block.
    val remDevId = LocalRemoteEnvironmentId.current
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val localScope = rememberCoroutineScope()
    CollapsibleSection(
        title = i18n.tr("Configuration"),
        onExpand = remember(statisticsManager) {
            { generator: FusEnums.UIGenerator -> logToolSettingsClick(statisticsManager, generator) }
        }
    ) {
        ConfigurationSectionColumn(model, config, remDevId, localScope, i18n)
    }
}

/**
 * Uses the default field paddings with the top set to zero. Start and end are always resolved for
 * left-to-right.
 */
@Composable
private fun DisplayNameField(value: TextFieldValue, onInput: (TextFieldValue) -> Unit) {
    val i18n = LocalI18n.current
    Field(
        paddings = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            bottom = DefaultFieldPaddings.calculateBottomPadding()
        )
    ) {
        Input(value = value, onInput = onInput, label = i18n.tr("Display name"))
    }
}

/**
 * Any text that is not a plain integer becomes 0 instead of failing. This covers "", "1.5", "abc"
 * and numbers beyond Long range.
 */
private fun String.toLongOrZero(): Long = this.toLongOrNull() ?: 0L

/**
 * Normalizes java's Xmx value to megabytes, whatever unit suffix it was set with.
 */
@VisibleForTesting
fun normalizeXmx(xmx: String): Long {
    // The last character picks the unit, and integer division truncates. "2g" gives 2*1024 = 2048,
    // "2048m" gives 2048, "524288k" gives 512, "2147483648" gives 2048 and "1000k" gives 0. Empty
    // text has no last character, so it takes the bytes branch and gives 0. "abc" ends in 'c',
    // also takes that branch and gives 0.
    return when (xmx.lastOrNull()) {
        'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
        'm', 'M' -> xmx.dropLast(1).toLongOrZero()
        'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
        else ->
            // no suffix means the value is given in bytes
            (xmx.toLongOrZero() / 1024) / 1024
    }
}


// Form column of the configuration section: display name, run options,
// IntelliJ directories or data location, VM options, reset, shell script and terminal.
// IntelliJ settings are only shown for local (non-remote) tools.
@Composable
private fun CollapsibleColumnScope.ConfigurationSectionColumn(
    model: InstalledToolMetaViewModel,
    config: InstalledToolSettingsViewState.ConfigurationSection,
    remDevId: DevEnvironmentId?,
    localScope: CoroutineScope,
    i18n: I18n
) {
    // Display name
    val name = remember {
        // Remembered without a key, so the field is seeded from config.displayName only on first
        // composition; later changes to config.displayName do not overwrite what is shown while it
        // stays composed. A null name starts the field empty.
        mutableStateOf(TextFieldValue(config.displayName ?: ""))
    }

    // Keyed on model. The captured name state object is itself remembered, so the lambda stays
    // valid across recompositions.
    val nameChanged = remember(model) {
        { newName: TextFieldValue -> onDisplayNameChanged(model, name, newName) }
    }
    DisplayNameField(name.value, nameChanged)

    // RunAsAdmin
    config.runAsAdmin?.let {
        // The toggle exists only when runAsAdmin is non-null. The bound model method is remembered
        // per model so BooleanPreference gets a stable callback.
        val runAsAdminChanged = remember(model) {
            model::onRunAsAdministratorValueChanged
        }

        BooleanPreference(
            i18n.tr("Run as administrator"),
            value = it,
            onChange = runAsAdminChanged
        )
    }

    // Same pattern as run-as-administrator: a null value hides the split mode toggle entirely.
    config.runInSplitMode?.let {
        val runInSplitModeChanged = remember(model) {
            model::onRunInSplitModeValueChanged
        }

        BooleanPreference(
            "Run in Split mode",
            value = it,
            onChange = runInSplitModeChanged
        )
    }

    // The return@let leaves only this block, so a remote tool still gets the shell script and
    // terminal fields below.
    config.intellijSettings?.let { ijSettings ->
        if (remDevId != null) return@let

        val osIntegration = LocalOsIntegration.current
        // Recomputed only when the default location changes. A null location becomes an empty
        // string before breakable is applied with the platform's path separator character.
        val defaultSettingsLocation = remember(ijSettings.defaultSettingsLocation) {
            (ijSettings.defaultSettingsLocation?.toString() ?: "").breakable(File.separatorChar)
        }

        // Hosts the radio group choosing between shared and per-tool JVM options.
        Field {
            vmOptionsSourceGroup(ijSettings, model, defaultSettingsLocation, i18n, osIntegration)
        }

        // The heap field is shown whichever radio is selected. Its callback is keyed on ijSettings
        // so copy() starts from the latest snapshot. With a stale key, writing xmx would revert
        // other settings to older values.
        XmxField(
            ijSettings.xmx,
            ijSettings.defaultXmx,
            onChange = remember(model, ijSettings) { { newXmx: String -> model.onIntellijSettingsChanged(ijSettings.copy(xmx = newXmx)) } }
        )

        // Directory inputs appear only when per-tool options are selected, since
        // useDefaultVmOptions true means the shared file is used.
        if (!ijSettings.useDefaultVmOptions) {
            // The advanced flag switches between four separate directory fields and a single data
            // location field.
            if (ijSettings.advancedIDEDirectoryManagementEnabled) {
                IDEDirectoriesInput(
                    ideDirectories = ijSettings.ideDirectories,
                    onChange = remember(model, ijSettings) { { dirs: IDEDirectories -> defaultDirectoriesChanged(model, ijSettings, dirs) } },
                    validateConfig = remember(ijSettings) { { path -> validateConfigPath(ijSettings, path) } },
                    validateSystem = remember(ijSettings) { { path -> validateSystemPath(ijSettings, path) } },
                    validatePlugins = remember(ijSettings) { { path -> validatePluginsPath(ijSettings, path) } },
                    validateLogs = remember(ijSettings) { { path -> validateLogsPath(ijSettings, path) } }
                )
            } else {
                // A location change goes to onDataLocationChanged. The warning compares the whole
                // directory set derived from the typed path with the set derived from the default.
                DataLocationInput(
                    dataLocation = ijSettings.dataLocation,
                    onChange = remember(model, ijSettings) { { newLocation: String -> dataLocationChanged(model, ijSettings, newLocation) } },
                    validate = remember(ijSettings) { { newLocation: String -> defaultDirectoryWarning(ijSettings, newLocation) } }
                )
            }
        }

        // The trailing Unit gives the lambda type () -> Unit instead of returning the Job from
        // launch; openVmOptions runs inside the composition's scope.
        EditJvmOptionsField(
            onClick = remember(localScope, model) {
                { localScope.launch { openVmOptions(model) }; Unit }
            }
        )

        // collectAsState subscribes to the enterprise connection state, so the reset field appears
        // or disappears as the connection changes.
        val isConnectedToEnterprise by LocalEnterpriseConfigManager.current.isConnected.collectAsState()
        if (isConnectedToEnterprise) {
            // resetAllSettings is passed as onConfirm and runs only after the user confirms the
            // dialog.
            ResetAllSettingsField(config.resetAllSettingsToolName,
                onConfirm = remember(model) { model::resetAllSettings })
        }
    }

    // A null shellScript hides the field. The name and its default are passed separately so the
    // field can show both.
    config.shellScript?.let {
        val shellScriptNameChanged = remember(model) {
            model::onShellScriptNameChanged
        }

        ShellScriptNameField(it.name, it.defaultName, onChange = shellScriptNameChanged)
    }

    // Terminal settings render only when the view state carries them; target changes and refreshes
    // go straight to the model.
    config.terminal?.let {
        TerminalSettingsContent(
            state = it,
            onTargetChange = remember(model) { model::onTerminalTargetChange },
            onRefresh = remember(model) { model::refreshTerminals }
        )
    }
}

/**
 * Fills the UISettings record handed in by the logger: the expand action, the given generator and
 * the configuration section.
 */
private fun logExpandSection(
  generator: FusEnums.UIGenerator,
  settings: FusFieldDescriptions.UISettings
) {
  settings.action = FusEnums.UIAction.EXPAND_SECTION
  settings.generator = generator
  settings.section = FusEnums.SelfSettingsSection.CONFIGURATION
}

/**
 * logVararg runs the lambda with the settings record as receiver, which is the this passed on to
 * logExpandSection.
 */
private fun logToolSettingsClick(
  statisticsManager: StatisticsManager,
  generator: FusEnums.UIGenerator
) {
  statisticsManager.logger.logVararg(Fus.Counters.UI.toolSettings) {
    logExpandSection(
      generator,
      this
    )
  }
}

/**
 * TextFieldValue also carries selection, so moving the cursor or selecting text calls this without
 * changing the text. Only a real text change reaches the model; clearing "My IDE" to "" sends
 * null.
 */
private fun onDisplayNameChanged(
  model: InstalledToolMetaViewModel,
  displayName: MutableState<TextFieldValue>,
  value: TextFieldValue
) {
  if (value.text != displayName.value.text) {
    // An empty name resets the custom name
    model.onCustomNameChanged(value.text.takeIf(String::isNotEmpty))
  }

  // Local state is always updated, so cursor and selection moves show even when the model is not
  // notified.
  displayName.value = value
}

@Composable
private fun ijSettingsIconButton(
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings,
  osIntegration: OSIntegrationManager
) {
  // Keyed on both inputs. A null default location makes the click do nothing.
  val onFolderClick = remember(ijSettings, osIntegration) {
    {
      ijSettings.defaultSettingsLocation?.let(osIntegration::openPath)
      // Makes the lambda return Unit whatever openPath returns, matching IconButton's onClick
      // type.
      Unit
    }
  }
  IconButton(
    GenericImageKeys.Folder,
    size = 2.25.unit,
    imageSize = 1.75.unit,
    tint = LocalContentColor.current,
    onClick = onFolderClick
  )
}

@Composable
private fun showInFileManagerTooltip(
  i18n: I18n,
  osIntegration: OSIntegrationManager,
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings
) {
  // The tooltip names the platform's file manager through osIntegration.fileManagerName.
  TooltipArea(
    text = i18n.tr("Show in {{fileManager}}", "fileManager" to osIntegration.fileManagerName)
  ) {
    ijSettingsIconButton(ijSettings, osIntegration)
  }
}

@Composable
private fun defaultSettingsLocationRow(
  reason: String?,
  defaultSettingsLocation: String,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
  ijSettings: InstalledToolSettingsViewState.IntelliJSettings
) {
  // Nothing is shown when a reason exists, because the shared options radio is then disabled and
  // its location is not offered.
  if (reason == null) {
    Row(
      horizontalArrangement = Arrangement.spacedBy(0.25.unit),
      verticalAlignment = Alignment.Top
    ) {
      // Aligns the icon button by baseline so it lines up with the path text beside it.
      alignedByBaseline {
        showInFileManagerTooltip(i18n, osIntegration, ijSettings)
      }
      Text(defaultSettingsLocation, modifier = Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun sharedJvmOptionsLabel(i18n: I18n) {
  // Used as the tooltip target when shared options are unavailable.
  Text(i18n.tr("Shared JVM options file location"))
}

// Radio group choosing between the shared JVM options file and a per-tool one.
@Composable
private fun RowScope.vmOptionsSourceGroup(
  ijSettings: IntelliJSettings,
  model: InstalledToolMetaViewModel,
  defaultSettingsLocation: String,
  i18n: I18n,
  osIntegration: OSIntegrationManager,
) {
  // A non-null reason disables the shared radio and wraps its label in a tooltip showing that
  // reason.
  val reasonForNoSharedVmOptions = ijSettings.reasonForNoSharedVmOptions
  // These local functions return fresh composable lambdas on each composition, which RadioItem
  // renders as label or description.
  fun sharedOptionsLabel() = @Composable {
    if (reasonForNoSharedVmOptions != null) {
      TooltipArea(
        text = reasonForNoSharedVmOptions,
        content = { sharedJvmOptionsLabel(i18n) },
      )
    } else {
      Text(text = i18n.tr(message = "Shared JVM options file location"))
    }
  }

  fun perToolOptionsLabel() = @Composable {
    Text(text = i18n.tr(message = "Per-tool JVM options file location"))
  }

  val reasonForNoCustomVmOptions = ijSettings.reasonForNoCustomVmOptions
  // Shows the reason under the per-tool radio only when per-tool options are unavailable;
  // otherwise it renders nothing.
  fun customVmOptionsLabel(): @Composable () -> Unit = {
    reasonForNoCustomVmOptions?.let { reason ->
      Text(text = reason, modifier = Modifier.alignByBaseline())
    }
  }

  fun sharedOptionsContent() = @Composable {
    defaultSettingsLocationRow(
      i18n = i18n,
      defaultSettingsLocation = defaultSettingsLocation,
      ijSettings = ijSettings,
      osIntegration = osIntegration,
      reason = reasonForNoSharedVmOptions,
    )
  }

  // The value true means shared options and false means per-tool options, mapping directly onto
  // useDefaultVmOptions.
  val radioItems = listOf(
    RadioItem(
      value = true,
      enabled = reasonForNoSharedVmOptions == null,
      description = sharedOptionsContent(),
      content = sharedOptionsLabel(),
    ),
    RadioItem(
      value = false,
      enabled = reasonForNoCustomVmOptions == null,
      description = customVmOptionsLabel(),
      content = perToolOptionsLabel(),
    ),
  )

  // The selection comes from the view state alone, so it changes only after the model publishes
  // updated settings.
  val selectedRadio = ijSettings.useDefaultVmOptions

  // Copies the current snapshot with only the flag changed, keeping xmx and directories as they
  // are.
  RadioButtonGroup(
    items = radioItems,
    selectedValue = selectedRadio,
    onCheckedChange = { model.onIntellijSettingsChanged(ijSettings.copy(useDefaultVmOptions = it)) },
  )
}

/**
 * Replaces the whole directory set in a copy of the snapshot; IDEDirectoriesInput has already
 * merged the single edited path.
 */
private fun defaultDirectoriesChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: IDEDirectories,
) {
  model.onIntellijSettingsChanged(ijSettings.copy(ideDirectories = it))
}


/**
 * Derives the default directory set from defaultSettingsLocation and takes the config entry. Warns
 * only when the chosen path equals it as a string.
 */
private fun validateConfigPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.config?.value)

/**
 * Same comparison against the default system directory.
 */
private fun validateSystemPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.system?.value)

/**
 * Same comparison against the default plugins directory.
 */
private fun validatePluginsPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.plugins?.value)

/**
 * Same comparison against the default logs directory.
 */
private fun validateLogsPath(ijSettings: IntelliJSettings, selectedPath: String): String? =
  validate(selectedPath, ijSettings.defaultSettingsLocation?.toIDEDirectories()?.logs?.value)

/**
 * Goes through onDataLocationChanged rather than onIntellijSettingsChanged, with only dataLocation
 * replaced in the copy.
 */
private fun dataLocationChanged(
  model: InstalledToolMetaViewModel,
  ijSettings: IntelliJSettings,
  it: String,
) {
  model.onDataLocationChanged(ijSettings.copy(dataLocation = it))
}

/**
 * Returns the warning when both paths expand to the same directory set. Otherwise, or when the
 * default is null and the typed path yields a non-null set, it returns null.
 */
private fun defaultDirectoryWarning(ijSettings: IntelliJSettings, selectedPath: String): String? {
  return if (selectedPath.toIDEDirectories() ==
      ijSettings.defaultSettingsLocation?.toIDEDirectories()
    ) {
      "Using the default directory may cause setting conflicts with other IDEs."
    } else null
}

@Composable
private fun XmxField(
  xmx: String?,
  defaultXmx: String,
  onChange: (String) -> Unit,
) {
  // inputValueState holds whatever was last typed. copyInputValueState holds the last typed value
  // that was accepted and sent to the model.
  val i18n = LocalI18n.current
  // A non-numeric xmx becomes null, which leaves the field empty so the placeholder shows.
  // The channel keeps java's form ("2048m", as the configurator writes the default); the field shows megabytes.
  val normalizedXmx = remember(xmx) { xmx?.let(::normalizeXmx) }
  // The default is shown only as the placeholder, converted to megabytes, for example "2048m" to
  // 2048.
  val normalizedDefaultXmx = remember(defaultXmx) { normalizeXmx(defaultXmx) }
  // A null xmx gives an empty field, so the placeholder shows.
  val currentXmx = normalizedXmx?.toString().orEmpty()
  val textFieldValue = TextFieldValue(currentXmx)
  // Seeded once from the initial value and then driven only by typing.
  val inputValueState = remember { mutableStateOf(textFieldValue) }

  // Valid only for a positive integer. Empty, zero, negative and non-numeric text all flag the
  // field as an error.
  val isValidXmxState = remember {
    derivedStateOf {
      inputValueState.value.text.toLongOrNull()?.let { it > 0 } ?: false
    }
  }

  Field {
    // Seeded with the initial text, so the first composition shows the model's value.
    var copyInputValueState by remember { mutableStateOf(textFieldValue) }
    // Keep the last accepted input while it still matches the current value
    val inputValue = if (currentXmx == copyInputValueState.text) copyInputValueState else inputValueState.value

    Row(verticalAlignment = Alignment.CenterVertically) {
      Label(i18n.tr("Maximum heap size"), Modifier.alignByBaseline())
      HSpacer(1.unit)
      // Every keystroke is recorded. Only a valid number different from the current value is sent:
      // with 2048 stored, typing 4096 sends "4096m", while typing 0 only marks an error.
      Input(
        value = inputValue,
        onInput = { inputValue ->
          inputValueState.value = inputValue

          inputValue.text
            .toLongOrNull()
            ?.takeIf { isValidXmxState.value && it != normalizedXmx }
            ?.let {
              // The m suffix keeps the stored value in java form, which normalizeXmx reads back as
              // the same megabyte count.
              onChange("${it}m")
              // After the model echoes the new xmx, currentXmx matches this text and the field
              // keeps showing this exact value.
              copyInputValueState = inputValue
            }
        },
        placeholder = normalizedDefaultXmx.toString(),
        isError = !isValidXmxState.value,
        modifier = Modifier
          .alignByBaseline()
          .width(7.unit)
          .testTag("heapSize")
      )
      HSpacer(1.unit)
      // Unit label matching normalizeXmx's output.
      Text(i18n.tr("MB"), Modifier.alignByBaseline())
    }
  }
}

@Composable
private fun DataLocationInput(
  dataLocation: String,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: (String) -> String? = { null },
) {
  // The lambda forwards each new path to onChange and returns it unchanged as the value PathInput
  // expects back.
  PathInput(
    path = dataLocation,
    filePickerLabel = LocalI18n.current.tr("Select…"),
    onValueChange = {
      onChange(it)
      it
    },
    enabled = enabled,
    validate = validate,
  )
}

@Composable
private fun IDEDirectoryInput(
  path: String,
  name: LocalizableString,
  onChange: (String) -> Unit,
  enabled: Boolean = true,
  validate: (String) -> String? = { null },
) {
  // Same forwarding as DataLocationInput, plus a label localized with the current I18n.
  PathInput(
    path = path,
    label = name.localize(LocalI18n.current),
    filePickerLabel = LocalI18n.current.tr("Select…"),
    onValueChange = {
      onChange(it)
      it
    },
    enabled = enabled,
    validate = validate,
  )
}

@Composable
private fun IDEDirectoriesInput(
  ideDirectories: IDEDirectories,
  onChange: (IDEDirectories) -> Unit,
  enabled: Boolean = true,
  validateConfig: (String) -> String? = { null },
  validateSystem: (String) -> String? = { null },
  validatePlugins: (String) -> String? = { null },
  validateLogs: (String) -> String? = { null },
) {
  // Each field copies the passed ideDirectories with one path replaced, so an edit keeps the other
  // three as they were when this was composed.
  Column {
    // Fields appear in the order system, configuration, logs, plugins; each is paired with its own
    // validator.
    IDEDirectoryInput(
      path = ideDirectories.system.toString(),
      name = trl("IDE system directory"),
      onChange = { ideDirectories.copy(system = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateSystem,
    )

    IDEDirectoryInput(
      path = ideDirectories.config.toString(),
      name = trl("IDE configuration directory"),
      onChange = { ideDirectories.copy(config = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateConfig,
    )

    IDEDirectoryInput(
      path = ideDirectories.logs.toString(),
      name = trl("IDE logs directory"),
      onChange = { ideDirectories.copy(logs = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validateLogs,
    )

    IDEDirectoryInput(
      path = ideDirectories.plugins.toString(),
      name = trl("IDE plugin directory"),
      onChange = { ideDirectories.copy(plugins = ExpandablePath(it)).let(onChange) },
      enabled = enabled,
      validate = validatePlugins,
    )
  }
}

@Composable
private fun EditJvmOptionsField(onClick: () -> Unit) {
  val i18n = LocalI18n.current
  val statisticsManager = LocalStatisticsManager.current
  Field {
    // Logs the OPEN action for the VM options counter as a mouse action before running onClick.
    // Keyed so a new onClick replaces the stale one.
    val onLinkClick: () -> Unit = remember(statisticsManager, onClick) {
      {
        statisticsManager.logger.log(Fus.Counters.UI.VMOptions, FusEnums.UIAction.OPEN, FusEnums.UIGenerator.MOUSE)
        onClick()
      }
    }
    Link(i18n.tr("Edit JVM options…"), modifier = Modifier.testTag("editJvmOptionsButton"), onClick = onLinkClick)
  }
}

// Row content of the reset-all-settings field: a button that opens the confirmation dialog.
@Composable
private fun RowScope.resetAllSettingsFieldContent(
    i18n: I18n,
    resetAllSettingsDialogState: MutableState<Boolean>,
) {
    // The button only opens the confirmation dialog by setting the flag; nothing is reset here.
    Button(text = i18n.tr("Reset all settings…"), enabled = true) { resetAllSettingsDialogState.value = true }
}

// Body of the reset-all-settings confirmation dialog.
@Composable
private fun resetAllSettingsDialogContent(
    i18n: I18n,
    toolName: String,
) {
    // The tool name from the view state is substituted into the translated message.
    val body = i18n.tr(
        "VM options, installed and disabled plugins for {{toolName}} will be reset to the state " +
            "provided by {{ideServicesName}}.",
        "toolName" to toolName,
        "ideServicesName" to "JetBrains IDE Services",
    )
    Column {
        Text(body)
        Text(i18n.tr("This operation cannot be undone."))
    }
}

private fun resetAllSettingsDialogConfirm(
    onConfirm: () -> Unit,
    event: EventGenerator,
) {
    // Runs the callback built in ResetAllSettingsField, which performs the reset and then closes
    // the dialog.
    onConfirm()
}

private fun resetAllSettingsDialogCancel(
    onCancel: () -> Unit,
    event: EventGenerator,
) {
    // Runs the callback that only closes the dialog, leaving settings untouched.
    onCancel()
}

@Composable
private fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
    val i18n = LocalI18n.current
    // The dialog flag is local to this field and starts closed on each new composition of it.
    val resetAllSettingsDialogState = remember { mutableStateOf(false) }
    if (resetAllSettingsDialogState.value) {
        // Confirm calls onConfirm before clearing the flag; dismiss only clears it. Both close the
        // dialog on the next recomposition.
        Dialog(
            primaryButton = i18n.tr("Reset"),
            onPrimaryAction = { resetAllSettingsDialogConfirm({ onConfirm(); resetAllSettingsDialogState.value = false }, it) },
            danger = true,
            dismissButton = i18n.tr("Cancel"),
            onDismissAction = { resetAllSettingsDialogCancel({ resetAllSettingsDialogState.value = false }, it) },
        ) { resetAllSettingsDialogContent(i18n, toolName) }
    }
    // The button row is always shown; the dialog above is composed only while the flag is true.
    Field { resetAllSettingsFieldContent(i18n, resetAllSettingsDialogState) }
}

// Warns when the chosen directory is the IDE's default one; a null default never matches.
private fun validate(selectedPath: String, defaultPath: String?): String? =
    if (selectedPath == defaultPath) "Using the default directory may cause setting conflicts with other IDEs." else null
