/*
 * Turns detected VS Code installations into InstalledTool records for the tool manager. supports
 * admits only VsCodeProductInfo, and the other methods cast to it, so supports must be checked
 * first. findTool matches the catalog entry by tool id, createInstalledTool builds a new record,
 * and updateToolFromProductInfo fills only missing launch and CLI paths. Create and update choose
 * an InstallationInfoProvider keyed by tool id and build stability, then probe its relative
 * candidate paths under the installation directory.
 */
package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider
import com.jetbrains.toolbox.vscode.paths.ToolIdentity
import com.jetbrains.toolbox.vscode.paths.isStable
import okio.FileSystem
import okio.Path

class VsCodeToolProductHandler(
    private val fileSystem: FileSystem,
    private val availableToolsFacade: AvailableToolsFacade,
    pathProviders: List<InstallationInfoProvider>,
) : ToolProductHandler {

    /**
     * Each tool identity (id and channel stability) maps to one provider.
     */
    private val pathProvidersMap = pathProviders.associateBy { it.toolIdentity }

    override fun supports(productInfo: DetectedProductInfo): Boolean {
        return productInfo is VsCodeProductInfo
    }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool? {
        // Throws ClassCastException unless supports accepted this product info.
        val productInfo = detectedToolInstance.productInfo as VsCodeProductInfo

        val pathProvider = checkNotNull(pathProvidersMap[ToolIdentity(productInfo.toolId, productInfo.buildNumber.isStable())]) {
            "No path provider for ${productInfo.toolId}"
        }
        // The detected executable wins, then the catalog build's command, then the first candidate
        // found on disk; null if none matches.
        val launchCommandDefault = productInfo.executablePath
            ?: build?.command
            ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedLaunchCommands)

        // The CLI path comes only from probing the disk.
        val cliPath = findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedCliCommands)

        // A blank sales code becomes null, and missing install actions become empty
        // AdditionalInstallAction instances.
        return InstalledTool(
            toolId = availableTool.toolId,
            toolName = availableTool.name,
            icon = detectedToolInstance.icon ?: version?.icon,
            versionName = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            majorVersionReleaseDate = null,
            salesCode = version?.licensing?.salesCode?.takeIf { it.isNotBlank() },
            buildNumber = productInfo.buildNumber,
            ordinalBuildNumber = null,
            launchCommandDefault = launchCommandDefault,
            cliCommandDefault = cliPath,
            supportsRemoteDevelopment = false,
            javaPath = null,
            propertiesDetected = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
        )
    }

    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool? {
        // Stability is derived from the stored build number, so this picks the same provider as
        // creation while that number is unchanged.
        val pathProvider = checkNotNull(pathProvidersMap[ToolIdentity(installedTool.toolId, installedTool.buildNumber.isStable())]) {
            "No path provider for ${installedTool.toolId}"
        }

        // Stored paths are kept even if they no longer exist; only null fields are probed.
        val newDefaultLaunchCommand = installedTool.launchCommandDefault
            ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedLaunchCommands)
        val newDefaultCliCommand = installedTool.cliCommandDefault
            ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedCliCommands)

        return installedTool.copy(
            launchCommandDefault = newDefaultLaunchCommand,
            cliCommandDefault = newDefaultCliCommand,
        )
    }

    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): ToolWithVersions? {
        val productInfo = detectedToolInstance.productInfo as VsCodeProductInfo
        // Returns null when the catalog has no tool with this id.
        return availableToolsFacade.tools.queryToolOrNull(ToolPredicate.ByToolId(productInfo.toolId))
    }

    /**
     * Tries candidates in list order: for parent /opt/code and "bin/code", it returns
     * /opt/code/bin/code if that exists; an empty list gives null.
     */
    private fun findExistingPath(parent: Path, paths: List<String>): Path? = paths
        .map { parent.resolve(it).normalized() }
        .firstOrNull { fileSystem.exists(it) }
}
