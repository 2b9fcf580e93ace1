/*
 * Builds and refreshes InstalledTool records for detected VS Code products and matches them to
 * catalog entries. supports accepts only VsCodeProductInfo. findTool looks up the catalog tool by
 * the product's tool id. createInstalledTool merges detected data with the catalog version and
 * build. updateToolFromProductInfo fills in only the launch and CLI commands that are still
 * missing. Each tool id maps to an InstallationInfoProvider whose relative candidate paths are
 * resolved under the installation directory and checked on disk. createInstalledTool and findTool
 * cast productInfo unchecked, so they rely on supports having returned true.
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
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolInfoOrNull
import com.jetbrains.toolbox.vscode.paths.InstallationInfoProvider

import okio.FileSystem
import okio.Path

class VsCodeToolProductHandler(
    private val fileSystem: FileSystem,
    private val availableToolsFacade: AvailableToolsFacade,
    pathProviders: List<InstallationInfoProvider>,
) : ToolProductHandler {

    /**
     * Keyed by toolId; if two providers share an id, associateBy keeps the last one.
     */
    private val pathProvidersMap = pathProviders.associateBy { it.toolId }

    override fun supports(productInfo: DetectedProductInfo): Boolean {
        return productInfo is VsCodeProductInfo
    }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?,
    ): InstalledTool? {
        val productInfo = detectedToolInstance.productInfo as VsCodeProductInfo
        // Throws IllegalStateException when no provider exists for the detected tool id, which may
        // differ from availableTool.toolId used below.
        val pathProvider = checkNotNull(pathProvidersMap[productInfo.toolId]) {
            "No path provider for ${productInfo.toolId}"
        }

        // Launch command precedence is the detected executable path, then the build's command,
        // then the first existing candidate path. A blank sales code becomes null, and the catalog
        // version name wins over the detected version.
        return InstalledTool(
            toolId = availableTool.toolId,
            displayName = availableTool.name,
            icon = detectedToolInstance.icon ?: version?.icon,
            displayVersion = version?.name ?: productInfo.version,
            customUriSchemes = listOf(),
            majorVersion = version?.majorVersion,
            salesCode = version?.licensing?.salesCode?.takeIf { it.isNotBlank() },
            buildNumber = productInfo.buildNumber,
            launchCommandDefault = productInfo.executablePath
                ?: build?.command
                ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedLaunchCommands),
            cliCommandDefault = findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedCliCommands),
            isPerUser = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstallAction = build?.postInstall ?: AdditionalInstallAction(),
            preUninstallAction = build?.preUninstall ?: AdditionalInstallAction(),
        )
    }

    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool? {
        val pathProvider = checkNotNull(pathProvidersMap[installedTool.toolId]) {
            "No path provider for ${installedTool.toolId}"
        }

        // Non-null commands are kept as they are and only null ones are probed again; for example,
        // a set launch command with a null CLI command searches only the CLI candidates.
        return installedTool.copy(
            launchCommandDefault = installedTool.launchCommandDefault
                ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedLaunchCommands),
            cliCommandDefault = installedTool.cliCommandDefault
                ?: findExistingPath(detectedToolInstance.installationDirectory, pathProvider.detectedCliCommands),
        )
    }

    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): AvailableTool? {
        val info = detectedToolInstance.productInfo as VsCodeProductInfo
        // Yields null when no catalog tool has this id.
        return availableToolsFacade.tools.queryToolInfoOrNull(
            ToolPredicate.ByToolId(info.toolId)
        )
    }

    /**
     * Candidates are tried in list order and the first that exists wins; normalized collapses
     * segments, so "bin/../code" becomes "code". An empty list gives null.
     */
    private fun findExistingPath(parent: Path, paths: List<String>) =
        paths.map { parent.resolve(it).normalized() }.firstOrNull { fileSystem.exists(it) }
}
