package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.IDEDirectories
import com.jetbrains.toolbox.ui.breakable
import com.jetbrains.toolbox.ui.LocalEnterpriseConfigManager
import com.jetbrains.toolbox.ui.LocalOsIntegration
import com.jetbrains.toolbox.ui.components.form.BooleanPreference
import com.jetbrains.toolbox.ui.components.form.Field
import com.jetbrains.toolbox.ui.views.settings.components.TerminalSettingsContent
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Form column of the configuration section: display name, run options,
// IntelliJ directories or data location, VM options, reset, shell script and terminal.
// IntelliJ settings are only shown for local (non-remote) tools.
@Composable
private fun ColumnScope.ConfigurationSectionColumn(
    model: InstalledToolMetaViewModel,
    config: InstalledToolSettingsViewState.ConfigurationSection,
    remDevId: DevEnvironmentId?,
    localScope: CoroutineScope,
    i18n: I18n
) {
    // Display name
    val name = remember {
        // Keyed on nothing, so the field keeps its first value (an empty string when displayName
        // is null) and later changes to config.displayName do not overwrite the user's text.
        mutableStateOf(TextFieldValue(config.displayName ?: ""))
    }

    // Keyed on model so the callback keeps one identity across recompositions and is rebuilt only
    // when the model changes.
    val nameChanged = remember(model) {
        { newName: TextFieldValue -> onDisplayNameChange(model, name, newName) }
    }
    DisplayNameField(name.value, nameChanged)

    // RunAsAdmin
    config.runAsAdmin?.let {
        val runAsAdminChanged = remember(model) {
            model::runAsAdminChanged
        }

        BooleanPreference(
            i18n.tr("Run as administrator"),
            checked = it,
            onChange = runAsAdminChanged
        )
    }

    config.runInSplitMode?.let {
        val runInSplitModeChanged = remember(model) {
            model::runInSplitModeChanged
        }

        BooleanPreference(
            "Run in Split mode",
            checked = it,
            onChange = runInSplitModeChanged
        )
    }

    // The return exits only this let block, so shell script and terminal settings still render for
    // remote tools.
    config.intellijSettings?.let { ijSettings ->
        if (remDevId != null) return@let

        val osIntegration = LocalOsIntegration.current
        // Recomputed only when the default location changes. A null location becomes an empty
        // string, and the separator is the one of the machine running this UI.
        val defaultSettingsLocation = remember(ijSettings.defaultSettingsLocation) {
            breakable(ijSettings.defaultSettingsLocation?.toString() ?: "", File.separatorChar)
        }

        Field {
            defaultSettingsLocationContent(ijSettings, model, defaultSettingsLocation, i18n, osIntegration, this)
        }

        XmxField(
            ijSettings.xmx,
            ijSettings.defaultXmx,
            onChange = remember(model, ijSettings) { { newXmx: String -> onXmxChange(model, ijSettings, newXmx) } }
        )

        // With default VM options in use no directory input is shown. Otherwise the advanced flag
        // chooses between per-directory inputs and a single data location.
        if (!ijSettings.useDefaultVmOptions) {
            if (ijSettings.advancedIDEDirectoryManagementEnabled) {
                IDEDirectoriesInput(
                    directories = ijSettings.ideDirectories,
                    onDirectoriesChange = remember(model, ijSettings) { { dirs: IDEDirectories -> onIdeDirectoriesChange(model, ijSettings, dirs) } },
                    onConfigChange = remember(ijSettings) { { path -> onConfigDirectoryChange(ijSettings, path) } },
                    onSystemChange = remember(ijSettings) { { path -> onSystemDirectoryChange(ijSettings, path) } },
                    onPluginsChange = remember(ijSettings) { { path -> onPluginsDirectoryChange(ijSettings, path) } },
                    onLogChange = remember(ijSettings) { { path -> onLogDirectoryChange(ijSettings, path) } }
                )
            } else {
                DataLocationInput(
                    dataLocation = ijSettings.dataLocation,
                    onChange = remember(model, ijSettings) { { newLocation: String -> onDataLocationChange(model, ijSettings, newLocation) } },
                    onEdit = remember(ijSettings) { { newLocation: String -> onDataLocationEdited(ijSettings, newLocation) } }
                )
            }
        }

        // Editing runs in a coroutine on localScope, so the click handler returns without waiting
        // for it.
        EditJvmOptionsField(
            onEdit = remember(localScope, model) {
                { localScope.launch { editJvmOptions(model) } }
            }
        )

        // Collected as state, so the reset field appears or disappears on recomposition when the
        // enterprise connection changes.
        val isConnectedToEnterprise by isConnected(LocalEnterpriseConfigManager.current).collectAsState()
        if (isConnectedToEnterprise) {
            ResetAllSettingsField(config.resetAllSettingsToolName,
                onReset = remember(model) { model::resetAllSettingsClicked })
        }
    }

    config.shellScript?.let {
        val shellScriptNameChanged = remember(model) {
            model::shellScriptNameChanged
        }

        ShellScriptNameField(it.name, it.defaultName, onChange = shellScriptNameChanged)
    }

    config.terminal?.let {
        TerminalSettingsContent(
            viewState = it,
            onSettingsChanged = remember(model) { model::terminalSettingsChanged },
            onSettingsReset = remember(model) { model::terminalSettingsReset }
        )
    }
}
