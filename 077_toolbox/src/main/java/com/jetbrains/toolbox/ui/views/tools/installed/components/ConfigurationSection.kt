/*
 * Renders the configuration part of an installed tool's settings screen as Compose UI and sends
 * each edit back to InstalledToolMetaViewModel. ConfigurationSection is the entry point: it reads
 * the InstalledToolSettingsViewState.ConfigurationSection state and picks sub-fields by platform
 * and by which nullable parts of that state are present. It then delegates to private composables
 * for the display name, heap size, data location, JVM options and reset. Heap size text is
 * converted to megabytes by normalizeXmx and checked locally before any value reaches the model.
 * Reset goes through a confirmation dialog kept in local state, and statistics events are logged
 * when the section is expanded and when the JVM options editor is opened.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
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

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.CollapsibleSection
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.components.form.PathInput
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.InstalledToolSettingsViewState

import java.io.File

import kotlinx.coroutines.launch

import org.jetbrains.crystal.Dialog
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Label
import org.jetbrains.crystal.LinkButton
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.geometry.unit

/**
 * Split mode, IntelliJ settings and shell script blocks each appear only when their part of config
 * is non-null, and Run as administrator appears only on Windows.
 */
@Composable
fun ConfigurationSection(
    config: InstalledToolSettingsViewState.ConfigurationSection,
    model: InstalledToolMetaViewModel
) {
    val statisticsManager = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    // Scope bound to this composable, needed because editVmOptions is launched from a click
    // handler; its coroutines are cancelled when the section leaves composition.
    val localScope = rememberCoroutineScope()

    // onExpand logs an EXPAND_SECTION counter tagged with the CONFIGURATION section and the
    // generator that caused the expansion.
    CollapsibleSection(
        title = i18n.tr("Configuration"),
        onExpand = { generator ->
            statisticsManager.logger.logVararg(
                Fus.Counters.UI.toolSettings,
                {
                    setAction(FusEnums.UIAction.EXPAND_SECTION)
                    setGenerator(generator)
                    setSection(FusEnums.SelfSettingsSection.CONFIGURATION)
                })
        },
    ) {
        DisplayNameField(config.displayName) { model.setDisplayName(it) }

        if (OS.isWindows()) {
            BooleanPreference(
                title = i18n.tr("Run as administrator"),
                value = config.runAsAdmin,
                onChange = { model.setRunAsAdmin(it) }
            )
        }

        // Copied into a local val so the null check smart-casts it to a non-null Boolean for
        // BooleanPreference.
        val runInSplitMode = config.runInSplitMode
        if (runInSplitMode != null) {
            BooleanPreference(
                title = "Run in Split mode",
                value = runInSplitMode,
                onChange = { model.setRunInSplitMode(it) }
            )
        }

        val intellijSettings = config.intellijSettings
        if (intellijSettings != null) {
            val osIntegration = LocalOsIntegration.current
            // Keyed on the raw default location, so breakable, called with File.separatorChar,
            // runs again only when that path changes.
            val defaultSettingsLocation = remember(intellijSettings.defaultSettingsLocation) {
                breakable(intellijSettings.defaultSettingsLocation, File.separatorChar)
            }
            Field(
                content = {
                    CustomConfigDirInput(
                        useCustomConfigDir = intellijSettings.useCustomSettingsLocation,
                        configDir = intellijSettings.settingsLocation,
                        defaultPath = defaultSettingsLocation,
                        osIntegration = osIntegration,
                        onChange = { model.setSettingsLocation(intellijSettings, it) }
                    )
                },
            )

            val xmx = intellijSettings.xmx
            val defaultXmx = intellijSettings.defaultXmx
            XmxField(
                xmx = xmx,
                defaultXmx = defaultXmx,
                onChange = remember(model, intellijSettings) {
                    { value: String? -> model.setXmx(intellijSettings, value) }
                }
            )

            // The data location input is shown only when the tool is not using its default VM
            // options.
            if (!intellijSettings.useDefaultVmOptions) {
                DataLocationInput(
                    dataLocation = intellijSettings.dataLocation,
                    onChange = remember(model, intellijSettings) {
                        { value: String -> model.setDataLocation(intellijSettings, value) }
                    }
                )
            }

            EditJvmOptionsField(
                onClick = {
                    localScope.launch {
                        model.editVmOptions()
                    }
                }
            )
            // Compared with true explicitly, so a false or null connection state both hide the
            // reset field.
            val isEnterpriseConnected by LocalEnterpriseConfigManager.current.isConnected()
                .collectAsState()

            if (isEnterpriseConnected == true) {
                ResetAllSettingsField(toolName = config.resetAllSettingsToolName,
                    onConfirm = remember(model) {
                        // The bound reference is remembered per model, so ResetAllSettingsField's
                        // remember blocks keyed on onConfirm are not rebuilt each recomposition.
                        model::resetAllSettings
                    })
            }
        }

        val shellScript = config.shellScript
        if (shellScript != null) {
            ShellScriptNameField(
                name = shellScript.name,
                defaultName = shellScript.defaultName,
                onInput = { model.setShellScriptName(it) }
            )
        }
    }
}

/**
 * A null display name is shown as an empty field. The top padding is set to zero while start, end
 * and bottom come from DefaultFieldPaddings, resolved for left-to-right layout.
 */
@Composable
private fun DisplayNameField(value: String?, onInput: (String?) -> Unit) {
    val i18n = LocalI18n.current
    Field(
        paddings = PaddingValues(
            DefaultFieldPaddings.calculateStartPadding(LayoutDirection.Ltr),
            0.unit,
            DefaultFieldPaddings.calculateEndPadding(LayoutDirection.Ltr),
            DefaultFieldPaddings.calculateBottomPadding()
        ),
        content = {
            Input(
                textFieldValue = value.orEmpty(),
                onInput = remember(onInput) { { text: String -> onInput(text) } },
                label = i18n.tr("Display name")
            )
        }
    )
}

/**
 * Any text that is not a whole number, including an empty string, becomes 0 instead of failing.
 */
private fun String.toLongOrZero(): Long = this.toLongOrNull() ?: 0L
/**
 * Converts a JVM heap size string to whole megabytes using its last character as the unit, with
 * integer division truncating. For example, "2g" gives 2048, "750M" gives 750, "512k" gives 0, and
 * a bare byte count such as "1073741824" gives 1024. Unparsable text gives 0.
 */
fun normalizeXmx(xmx: String): Long {
    val multiplier = when (xmx.lastOrNull()) {
        'k', 'K' -> xmx.dropLast(1).toLongOrZero() / 1024
        'm', 'M' -> xmx.dropLast(1).toLongOrZero()
        'g', 'G' -> xmx.dropLast(1).toLongOrZero() * 1024
        else -> xmx.toLongOrZero() / 1024 / 1024
    }
    return multiplier
}

@Composable
private fun XmxField(xmx: String?, defaultXmx: String, onChange: (String?) -> Unit) {
    val i18n = LocalI18n.current

    // A null xmx means no explicit value is set, which leaves the field text empty.
    val normalizedXmx = xmx?.let { normalizeXmx(it) }
    val normalizedDefaultXmx = remember(defaultXmx) { normalizeXmx(defaultXmx) }

    val currentXmx = normalizedXmx?.toString().orEmpty()
    // The cursor is placed at the end of the text.
    val textFieldValue = TextFieldValue(
        text = currentXmx,
        selection = TextRange(currentXmx.length)
    )

    // Keyed on currentXmx: when the model's value changes, the typed state resets to the new text;
    // otherwise it keeps what the user entered.
    val inputValueState = remember(currentXmx) { mutableStateOf(textFieldValue) }

    val input = derivedStateOf(structuralEqualityPolicy()) { inputValueState.value.text }

    // Input is invalid only when it is non-empty and not a whole number. For example, "12a" is
    // invalid, while an empty field is not.
    val isInvalidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        input.value.isNotEmpty() && input.value.toLongOrNull() == null
    }

    // Input is out of range when it parses but is below the default. For example, with a default
    // of "2g" (2048), typing "1024" is out of range.
    val isOutOfRangeXmxState = derivedStateOf(structuralEqualityPolicy()) {
        val numeric = input.value.toLongOrNull()
        numeric != null && numeric < normalizedDefaultXmx
    }

    // The invalid and out-of-range states cannot both hold, since one needs a failed parse and the
    // other a successful one. Exactly one of the three hint texts below is therefore shown.
    val isValidXmxState = derivedStateOf(structuralEqualityPolicy()) {
        !isInvalidXmxState.value && !isOutOfRangeXmxState.value
    }

    // The three hints are stacked in one Box and fade in and out in place, so switching between
    // them does not shift the layout.
    Field(
        hint = {
            Box(contentAlignment = Alignment.TopStart) {
                FastFadeInOut(isValidXmxState.value) {
                    Text(i18n.tr("Default:") + " $normalizedDefaultXmx " + i18n.tr("MB"))
                }
                FastFadeInOut(isInvalidXmxState.value) {
                    Text(i18n.tr("Enter a number"))
                }
                FastFadeInOut(isOutOfRangeXmxState.value) {
                    Text(i18n.tr("The value must be at least") + " $normalizedDefaultXmx " + i18n.tr("MB"))
                }
            }
        },
        content = {
            var copyInputValueState by remember {
                mutableStateOf(textFieldValue)
            }

            // Keep the locally edited value (with its selection) while it still matches the current xmx
            val inputValue =
                if (currentXmx == copyInputValueState.text) copyInputValueState else inputValueState.value

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Label(
                    text = i18n.tr("Maximum heap size"),
                    Modifier.alignByBaseline()
                )
                Spacer(Modifier.width(1.unit))

                // The field is marked as an error whenever the typed text is invalid or below the
                // default.
                Input(
                    value = inputValue,
                    modifier = Modifier
                        .alignByBaseline()
                        .width(7.unit)
                        .testTag("heapSize"),
                    isError = !isValidXmxState.value,
                    onInput = { newValue: TextFieldValue ->
                        copyInputValueState = newValue
                        inputValueState.value = newValue
                        if (isValidXmxState.value && newValue.text != normalizedXmx?.toString()) {
                            // Reached only when the typed text passes both checks and differs from
                            // the model's current normalized value, so retyping the same number
                            // does not call the model again.
                            onChange(newValue.text)
                        }
                    },
                    errorTransitionStateForText = normalizedDefaultXmx.toString(),
                )

                Spacer(Modifier.width(1.unit))

                Text(text = i18n.tr("MB"), modifier = Modifier.alignByBaseline())
            }
        }
    )
}

/**
 * enabled and validate keep their defaults (true and no validation) when called from
 * ConfigurationSection.
 */
@Composable
private fun DataLocationInput(
    dataLocation: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    validate: ((String) -> String?)? = null,
) {
    val i18n = LocalI18n.current

    // The onPathChange lambda forwards the new path to onChange and returns the same path
    // unchanged to PathInput.
    PathInput(
        path = dataLocation,
        onPathChange = remember(onChange) { { onChange(it); it } },
        label = i18n.tr("System, config and logs directory"),
        buttonTitle = i18n.tr("Select…"),
        enabled = enabled,
        validate = validate
    )
}

/**
 * Logs an OPEN event for the VM options counter, always tagged as a mouse action, before running
 * the caller's onClick.
 */
@Composable
private fun EditJvmOptionsField(onClick: () -> Unit) {
    val i18n = LocalI18n.current
    val statisticsManager = LocalStatisticsManager.current
    Field(
        content = {
            LinkButton(
                modifier = Modifier.testTag("editJvmOptionsButton"),
                text = i18n.tr("Edit JVM options…"),
                onClick = {
                    statisticsManager.logger.log(
                        Fus.Counters.UI.VMOptions,
                        FusEnums.UIAction.OPEN,
                        FusEnums.UIGenerator.MOUSE
                    )
                    onClick()
                }
            )
        }
    )
}

/**
 * Dialog visibility is local state: the link button sets it to true, cancel hides the dialog, and
 * confirm runs onConfirm and then hides it.
 */
@Composable
private fun ResetAllSettingsField(toolName: String, onConfirm: () -> Unit) {
    val i18n = LocalI18n.current

    var isConfirmationDialogVisible by remember { mutableStateOf(false) }

    if (isConfirmationDialogVisible) {
        ResetAllSettingsDialog(
            toolName = toolName,
            onConfirm = remember(onConfirm, isConfirmationDialogVisible) {
                {
                    // onConfirm runs before the dialog is hidden, so the reset is requested even
                    // though the dialog disappears on the same click.
                    onConfirm()
                    isConfirmationDialogVisible = false
                }
            },
            onCancel = remember(isConfirmationDialogVisible) { { isConfirmationDialogVisible = false } }
        )
    }

    Field(content = {
        LinkButton(
            text = i18n.tr("Reset all settings…"),
            onClick = { isConfirmationDialogVisible = true },
            isDestructiveAction = true
        )
    })
}

/**
 * Adapts the plain callbacks to Dialog's EventGenerator-taking handlers, dropping the generator,
 * and marks the accept button as destructive.
 */
@Composable
fun ResetAllSettingsDialog(toolName: String, onConfirm: () -> Unit, onCancel: () -> Unit) {
    val i18n = LocalI18n.current
    Dialog(
        title = i18n.tr("Reset settings"),
        acceptText = i18n.tr("Reset"),
        cancelText = i18n.tr("Cancel"),
        onAccept = remember(onConfirm) { { _: EventGenerator -> onConfirm() } },
        onCancel = remember(onCancel) { { _: EventGenerator -> onCancel() } },
        isAcceptDestructive = true,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The tool name is interpolated before i18n.tr is called, so tr receives text that
            // already contains toolName.
            Text(
                text = i18n.tr(
                    "VMOptions, installed and disabled plugins for $toolName " +
                        "will be reset to the state provided by the Toolbox Enterprise.",
                )
            )
            Text(text = i18n.tr("This operation cannot be undone."))
        }
    }
}
