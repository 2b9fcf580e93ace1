package com.jetbrains.toolbox.devcontainers.launcher

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.gateway.RawInterfaces
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.coroutineScope
import org.tinylog.kotlin.Logger

/**
 * Looks up an installed tool for [productCode] matching [buildNumber].
 * If none is found, a matching version is installed through the remote tool service and
 * the state is updated once that tool shows up among the installed tools.
 */
internal suspend fun CoroutineScope.getOrInstallTool(
    rawInterfaces: RawInterfaces,
    productCode: String,
    launcher: DevcontainerLauncherImpl,
    buildNumber: BuildNumber,
    stateFlow: MutableStateFlow<DevcontainerToolInstallationState>,
) {
    // Throws IllegalStateException when the product code resolves to no tool, before the state
    // flow is ever updated.
    val resolvedToolId = rawInterfaces.remoteToolService.resolveToolId(productCode) ?: error("No available tool found with product code '$productCode'")
    // Only the current snapshot of installed tools is read here, not later updates.
    val installedTools = coroutineScope { rawInterfaces.remoteToolService.getOrderedInstalledTools().value }

    Logger.info("Installed tools: $installedTools")

    val alreadyInstalled = launcher.findInstalledTool(installedTools, resolvedToolId, buildNumber)
    if (alreadyInstalled != null) {
        stateFlow.emit(DevcontainerToolInstallationState.Installed(alreadyInstalled.first, alreadyInstalled.second))
        return
    }

    val builds = coroutineScope { rawInterfaces.remoteToolService.getAvailableVersions(resolvedToolId).value } ?: error("No builds found for '$resolvedToolId'")
    val version = launcher.findVersionAndBuild(builds, buildNumber) ?: error("Could not find specific tool version for $buildNumber")
    // Installs the latest build of the version matched to buildNumber, so the wait below matches
    // on that build id instead.
    rawInterfaces.remoteToolService.install(resolvedToolId, version.versionName, version.latestBuild.id)
    // first() below suspends until a match arrives, so this function does not return if the build
    // never appears.
    val update = rawInterfaces.remoteToolService.getOrderedInstalledTools()
    // Wait for the first update of the installed tools that contains the freshly installed build
    val finalUpdate = update.map { launcher.findInstalledTool(it, resolvedToolId, version.latestBuild.id) }.filterNotNull().first()
    stateFlow.emit(DevcontainerToolInstallationState.Installed(finalUpdate.first, finalUpdate.second))
}
