/*
 * Installs a build on a remote SSH environment and then opens it. It waits for the environment's
 * first non-null raw interface and reads the remote OS and CPU architecture. It then picks the
 * matching build and side-installs it.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import org.tinylog.kotlin.Logger

internal suspend fun InstallToolViewModelImpl.installOnSshRoutine(sshEnvironment: DevEnvironment, builds: FeedjetBuilds) {
    try {
        // Suspends until rawInterfaces yields a non-null value, and uses only that first one.
        val raw = sshEnvironment.rawInterfaces.filterNotNull().first()
        val envInfo = raw.settingsService.getEnvironmentInfo()
        val targetOs = envInfo.osDto.type
        val targetArch = envInfo.systemInfoDto.cpuArch

        // A missing build throws, which leads to the failure handling below.
        val remoteBuild = builds.getForPlatform(targetOs, targetArch)
            ?: error("No build available for $targetOs $targetArch")

        raw.remoteToolService.sideInstall(remoteBuild)
        openSshEnvironment(sshEnvironment)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.error(e, "Failed to install tool on SSH environment `${sshEnvironment.name.value}`")
        val snackbar = snackbarManager.installationError(i18n.value.tr("Failed to install on SSH"))
        snackbarManager.showSnackbar(snackbar)
        // Global state is reset only when the installation fails.
        this.resetGlobalState()
    }
}
