/*
 * Keeps the VS Code detection setting in step with the vscodeManagementEnabled flag, and starts a
 * non-full local tool scan only when detection is newly switched on.
 */
package com.jetbrains.toolbox.accounts.enterprise

import com.jetbrains.toolbox.settings.InternalSettings
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.updateInternalSettings
import com.jetbrains.toolbox.tools.provider.LocalToolProvider

internal class VsCodeFeatureFlagChangeHandler(
    private val settingsManager: SettingsManager,
    private val localToolProvider: LocalToolProvider
) : FeatureFlagChangeHandler {
    override suspend fun flagsChanged(flags: Map<String, Boolean>?) {
        // A null map or a missing key counts as off.
        val isVscodeManagedFeatureEnabled = flags?.get("vscodeManagementEnabled") == true
        when {
            !isVscodeManagedFeatureEnabled ->
                settingsManager.updateInternalSettings { it.copy(enableVSCodeDetection = false) }
            // When detection is already on, a repeated true flag changes nothing and starts no
            // scan.
            !settingsManager.settings.value.internal.enableVSCodeDetection -> {
                settingsManager.updateInternalSettings { it.copy(enableVSCodeDetection = true) }
                localToolProvider.initiateCompleteScan(isFullRescan = false)
            }
        }

    }
}
