/*
 * Runs one scheduled update pass as a fixed sequence of calls on the injected collaborators, and
 * ends by resetting the settings state.
 */
package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.ActionEvent
import com.jetbrains.toolbox.DefaultArgHelper
import com.jetbrains.toolbox.PatchManager
import com.jetbrains.toolbox.SessionManager
import com.jetbrains.toolbox.SettingsRepository
import com.jetbrains.toolbox.SettingsStore2
import com.jetbrains.toolbox.UpdateManager

internal class ScheduledUpdateTask(
    private val updateManager: SettingsRepository,
    private val projectStore: PatchManager,
    private val scheduler: SessionManager,
    private val preferences: UpdateManager,
    private val settings: SettingsStore2,
) : () -> Unit {
    override fun invoke() {
        runUpdate()
    }

    fun runUpdate() {
        updateManager.reload()
        projectStore.refreshPatches()
        scheduler.resolve(ActionEvent.SCHEDULED_UPDATE)
        preferences.refresh()
        // Reruns the SettingsRepository through DefaultArgHelper once the patches, the session and
        // the update manager have been refreshed; the patches are refreshed again afterwards.
        DefaultArgHelper.invokeWithDefault(updateManager, false, 1, null)
        projectStore.refreshPatches()
        // ResetAction prunes the store and then compacts it.
        settings.updateState(ResetAction)
    }
}
