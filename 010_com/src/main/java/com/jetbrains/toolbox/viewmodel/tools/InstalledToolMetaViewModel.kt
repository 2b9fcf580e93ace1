package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.flow.StateFlow

/** The view model of an installed tool */
interface InstalledToolMetaViewModel {

    /** The observable state of the view model. */
    val state: StateFlow<InstalledToolMetaViewState>

    /** Uninstalls the tool. */
    fun uninstall()

    /** Returns a value indicating whether the tool can be uninstalled. */
    suspend fun canUninstall(): UninstallResult

    /** Updates to the latest version. */
    fun update()

    /** Cancels the updating. */
    fun cancelUpdate()

    /** Skips this update. */
    fun skipUpdate()

    /** Changes the selected update-to option. */
    fun onSelectedUpdateToOption(option: Int)

    /** Toggles whether to keep using the current version. */
    fun onKeepUsingVersionToggle(keepUsing: Boolean)

    /** Resets all settings of the tool to the default value. */
    fun resetAllSettings()

    /** Opens the vmoptions file. */
    suspend fun openVmOptions()

    /** Returns whether the log file exists. */
    suspend fun logFileExists(): Boolean

    /** Shows the log files. */
    fun showLogFiles()

    /** Modifies the custom name. */
    fun onCustomNameChanged(customName: String?)

    /** Toggles whether updates are installed automatically. */
    fun onInstallUpdatesAutomatically(value: Boolean)

    /** Changes the shell script name. */
    fun onShellScriptNameChanged(shellScriptName: String)

    /** Toggles whether run in split mode. */
    fun onRunInSplitModeValueChanged(value: Boolean)

    /** Toggles whether run as an admin. */
    fun onRunAsAdministratorValueChanged(value: Boolean)

    /** Changes the IntelliJ-specific settings. */
    fun onIntellijSettingsChanged(settings: InstalledToolSettingsViewState.IntelliJSettings)
}
