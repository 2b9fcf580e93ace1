/*
 * Launches the view model's tool on an SSH environment for the given channel and shows an error
 * snackbar if the launch throws.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.ToolLaunchTarget
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import org.tinylog.kotlin.Logger

internal suspend fun InstallToolViewModelImpl.launchSshToolRoutine(sshEnvironment: DevEnvironment, channelId: String) {
    try {
        // The channel id is converted to its local form through DtoMappers before the launch
        // target is built.
        sshEnvironment.toolLaunchManager.launchTool { ToolLaunchTarget(with(DtoMappers) { channelId.toLocal() }, toolBuild.tool.toolId, null) }
        resetGlobalState()
        // Returning here means the reset at the end runs only after a failure.
        return
    } catch (e: Exception) {
        Logger.error(e, "Failed to launch tool on SSH environment `${sshEnvironment.name.value}`")
        val snackbar = snackbarManager.installationError(i18n.value.tr("Failed to launch on SSH"))
        snackbarManager.showSnackbar(snackbar)
    }
    resetGlobalState()
}
