/*
 * Renders the configuration part of an installed tool's settings as Compose form fields, turning
 * each optional part of the configuration state into a field whose edits are passed to the view
 * model. Invoking ConfigurationSection3 emits the fields in a fixed order: display name, the
 * optional toggles, an IntelliJ block, then the shell script name. Nullable parts of the
 * configuration produce a field only when present, and the IntelliJ block appears only when there
 * is no remote environment id. Callbacks are wrapped in remember, keyed on the model and settings,
 * so each lambda is rebuilt only when those inputs change. Chosen directories are compared with
 * the IDE's default locations, and a match produces a warning text.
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
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.layout.CollapsibleColumnScope

/**
 * Holds one configuration snapshot; a new snapshot needs a new instance or recomposition with new
 * arguments, since the fields read these properties directly.
 */
internal class ConfigurationSection3(
    private val model: InstalledToolMetaViewModel,
    private val config: InstalledToolSettingsViewState.ConfigurationSection,
    private val remDevId: DevEnvironmentId?,
    private val localScope: CoroutineScope,
    private val i18n: I18n
) {
    @Composable
    operator fun invoke(collapsibleSection: CollapsibleColumnScope) {
        // Unkeyed remember seeds the text once, so a later change to config.displayName does not
        // overwrite what the user is typing.
        var displayName by remember {
            mutableStateOf(TextFieldValue(config.displayName.orEmpty()))
        }

        DisplayNameField(
            value = displayName,
            onValueChanged = remember(model) {
                {
                    // Only real text changes reach the model; cursor or selection moves just
                    // update local state. Clearing the field sends null rather than an empty name.
                    if (it.text != displayName.text) {
                        model.onCustomNameChanged(customName = it.text.ifEmpty { null })
                    }
                    // Always stored, even when the text is unchanged, or the field would drop
                    // cursor and selection updates.
                    displayName = it
                }
            }
        )

        // A null value means the option does not apply, so no toggle is shown.
        config.runAsAdmin?.let { runAsAdmin ->
            BooleanPreference(
                label = i18n.tr("Run as administrator"),
                value = runAsAdmin,
                onValueChanged = remember(model) {
                    { model.setRunAsAdmin(it) }
                }
            )
        }

        config.runInSplitMode?.let { runInSplitMode ->
            BooleanPreference(
                label = "Run in Split mode",
                value = runInSplitMode,
                onValueChanged = remember(model) {
                    { model.setRunInSplitMode(it) }
                }
            )
        }

        config.intellijSettings?.let { ijSettings ->
            if (remDevId == null) {
                val osIntegration = LocalOsIntegration.current
                Field(
                    input = ConfigurationSection3_4(
                        settings = ijSettings,
                        model = model,
                        defaultSettingsLocation = remember(
                            ijSettings.defaultSettingsLocation
                        ) {
                            breakable(
                                text = ijSettings.defaultSettingsLocation?.toString().orEmpty(),
                                separator = File.separatorChar,
                            )
                        },
                        i18n = i18n,
                        osIntegration = osIntegration,
                    )
                )

                XmxField(
                    value = ijSettings.xmx,
                    defaultValue = ijSettings.defaultXmx,
                    onValueChanged = remember(model, ijSettings) {
                        {
                            model.onIntellijSettingsChanged(
                                settings = ijSettings.copy(xmx = it)
                            )
                        }
                    }
                )

                // Directory inputs are hidden when the default VM options are in use.
                if (!ijSettings.useDefaultVmOptions) {
                    // The advanced mode edits config, system, plugins and logs directories
                    // separately, each checked against its own default; otherwise one data
                    // location is edited.
                    if (ijSettings.advancedIDEDirectoryManagementEnabled) {
                        IDEDirectoriesInput(
                            directories = ijSettings.ideDirectories,
                            onValueChanged = remember(model, ijSettings) {
                                {
                                    model.onIntellijSettingsChanged(
                                        ijSettings.copy(ideDirectories = it)
                                    )
                                }
                            },
                            configValidator = remember(ijSettings) {
                                {
                                    // If defaultSettingsLocation is null, defaultPath is null and
                                    // the selected String can never equal it, so no warning is
                                    // shown.
                                    validate(
                                        selectedPath = it,
                                        defaultPath = ijSettings.defaultSettingsLocation
                                            ?.toIDEDirectories()?.config,
                                    )
                                }
                            },
                            systemValidator = remember(ijSettings) {
                                {
                                    validate(
                                        selectedPath = it,
                                        defaultPath = ijSettings.defaultSettingsLocation
                                            ?.toIDEDirectories()?.system,
                                    )
                                }
                            },
                            pluginsValidator = remember(ijSettings) {
                                {
                                    validate(
                                        selectedPath = it,
                                        defaultPath = ijSettings.defaultSettingsLocation
                                            ?.toIDEDirectories()?.plugins,
                                    )
                                }
                            },
                            logsValidator = remember(ijSettings) {
                                {
                                    validate(
                                        selectedPath = it,
                                        defaultPath = ijSettings.defaultSettingsLocation
                                            ?.toIDEDirectories()?.logs,
                                    )
                                }
                            }
                        )
                    } else {
                        // Data location changes go through onDataLocationChanged, not
                        // onIntellijSettingsChanged like the other IntelliJ fields.
                        DataLocationInput(
                            value = ijSettings.dataLocation,
                            onValueChanged = remember(model, ijSettings) {
                                { model.onDataLocationChanged(ijSettings.copy(dataLocation = it)) }
                            },
                            validator = remember(ijSettings) {
                                {
                                    when {
                                        // Compares the directory sets derived from both paths
                                        // rather than the raw strings, so it warns when the chosen
                                        // location maps to the same IDE directories as the
                                        // default.
                                        it.toIDEDirectories() == ijSettings.defaultSettingsLocation
                                            ?.toIDEDirectories() ->
                                            "Using the default directory may cause setting conflicts with other IDEs."

                                        else -> null
                                    }
                                }
                            }
                        )
                    }
                }

                EditJvmOptionsField(
                    onOpen = remember(localScope, model) {
                        { localScope.launch { model.onEditVmOptionsClicked() } }
                    }
                )

                // Collected as state, so the reset field appears or disappears as soon as the
                // enterprise connection changes.
                val isConnectedToEnterprise by LocalEnterpriseConfigManager.current.isConnected
                    .collectAsState()
                if (isConnectedToEnterprise) {
                    ResetAllSettingsField(
                        resetAllSettingsToolName = config.resetAllSettingsToolName,
                        onResetAllSettings = remember(model) {
                            { model.resetAllSettings() }
                        }
                    )
                }
            }
        }

        // Shown for any tool that has a shell script, including remote ones, since it sits outside
        // the IntelliJ block.
        config.shellScript?.let { shellScript ->
            ShellScriptNameField(
                name = shellScript.name,
                defaultName = shellScript.defaultName,
                onValueChanged = remember(model) {
                    { model.setShellScriptName(it) }
                }
            )
        }
    }

    // Warns when the chosen directory is the IDE's default one
    private fun validate(selectedPath: String, defaultPath: String?) = when {
        // Plain string equality with no path normalisation: with default "/a/b", a selection of
        // "/a/b" warns but "/a/b/" does not.
        selectedPath == defaultPath ->
            "Using the default directory may cause setting conflicts with other IDEs."

        else -> null
    }
}
