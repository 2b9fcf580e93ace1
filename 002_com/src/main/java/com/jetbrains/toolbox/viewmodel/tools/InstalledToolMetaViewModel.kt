/*
 * Exposes an installed tool's meta state as an observable flow, plus the actions and setting
 * changes a screen can request; only the suspend members need a coroutine to call.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.flow.StateFlow

interface InstalledToolMetaViewModel {
    /**
     * A StateFlow always holds a current value, and here that value may be null, so collectors
     * must handle that case.
     */
    val state: StateFlow<InstalledToolMetaViewState?>

    suspend fun canUninstall(): UninstallResult

    fun uninstall()

    fun update()

    fun cancelUpdate()

    fun skipUpdate()

    fun resetAllSettings()

    suspend fun openVmOptions()

    suspend fun logFileExists(): Boolean

    suspend fun showLogFiles()

    fun onCustomNameChanged(newName: String?)

    fun onInstallUpdatesAutomatically(value: Boolean)

    fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings)

    fun onKeepUsingVersionToggle(value: Boolean)

    fun onRunAsAdministratorValueChanged(value: Boolean)

    fun onRunInSplitModeValueChanged(value: Boolean)

    fun onSelectedUpdateToOption(selectedVersionIndex: Int)

    fun onShellScriptNameChanged(newName: String)
}
