/*
 * Updates one tool on a remote SSH environment to the build that suits that machine, then returns
 * the view to the SSH environment. It waits for the environment's raw interfaces, reads the remote
 * OS and CPU architecture, picks the matching build, and asks the remote tool service to update
 * the given channel. Any failure other than cancellation is logged, shown in a snackbar, and
 * resets the view model's global state.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

internal class UpdateOnSshLambda(
    private val sshEnvironment: DevEnvironment,
    private val builds: FeedjetBuilds,
    private val channelId: RemoteChannelId,
    private val viewModel: InstallToolViewModelImpl,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            val rawInterfaces = sshEnvironment.rawInterfaces.filterNotNull().first()

            // Pick the build for the remote OS and architecture
            val envInfo = rawInterfaces.settingsService.getEnvironmentInfo()
            val targetOs = envInfo.osDto.type
            val targetArch = envInfo.systemInfoDto.cpuArch
            // A missing build throws IllegalStateException, which the generic catch below turns
            // into the error snackbar.
            val remoteBuild = builds.getForPlatform(targetOs, targetArch)
                ?: error("No build available for $targetOs $targetArch")

            // Call updateTo to update the tool on SSH
            rawInterfaces.remoteToolService.updateTo(channelId, remoteBuild)

            // Navigate back to SSH tool list
            viewModel.openSshEnvironment(sshEnvironment)

        } catch (e: CancellationException) {
            // Rethrown so that cancellation propagates instead of being reported as a failed
            // update.
            throw e
        } catch (e: Exception) {
            Logger.error(e, "Failed to update tool on SSH environment `${sshEnvironment.name.value}`")

            // Show error snackbar to user
            viewModel.snackbarManager.showSnackbar(viewModel.snackbarManager.installationError(viewModel.i18n.value.tr("Failed to update on SSH")))

            viewModel.resetGlobalState()
        }
    }
}
