/*
 * Builds and refreshes installed-tool records for VS Code installations found on disk.
 * createInstalledTool merges the detected instance with the catalog version and build into an
 * InstalledTool, while updateToolFromProductInfo only fills launch or CLI commands that are still
 * null. Both fall back to findExistingPath, which tries the per-OS relative candidates in list
 * order under the installation directory. The casts to VscodeProductInfo rely on supports having
 * returned true for the same product info first.
 */
package com.jetbrains.toolbox.managers.product

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.AdditionalInstallAction
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VscodeProductInfo

import okio.FileSystem
import okio.Path

/**
 * Handles VS Code products detected as [VscodeProductInfo].
 *
 * Launch and CLI commands are looked up relative to the installation directory,
 * using per-platform candidate paths.
 */
class VscodeToolProductHandler(
    os: OS.Type,
    private val fileSystem: FileSystem,
) : ToolProductHandler {

    /**
     * Candidate launch paths are tried in order, so on Linux a top-level "code" wins over the
     * arm64 and x64 subfolders when several exist.
     */
    private val launchCommandByOs: List<String> = when (os) {
        OS.Type.Mac -> listOf("Contents/Resources/app/bin/code")
        OS.Type.Windows -> listOf("code.exe")
        OS.Type.Linux -> listOf("code", "VSCode-linux-arm64/code", "VSCode-linux-x64/code")
    }

    /**
     * The Mac list is empty, so the CLI command search always yields null there.
     */
    private val cliCommandByOs: List<String> = when (os) {
        OS.Type.Mac -> emptyList()
        OS.Type.Windows -> listOf("bin/code.cmd")
        OS.Type.Linux -> listOf("bin/code", "VSCode-linux-arm64/bin/code", "VSCode-linux-x64/bin/code")
    }

    override fun supports(productInfo: DetectedProductInfo): Boolean =
        productInfo is VscodeProductInfo

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool? {
        // This throws ClassCastException unless supports accepted this product info beforehand.
        val productInfo = detectedToolInstance.productInfo as VscodeProductInfo
        val icon = detectedToolInstance.icon ?: version?.icon
        // Precedence is the product info's executable path, then the build's command, then the
        // first candidate found on disk. The result can still be null.
        val launchCommand =
            productInfo.executablePath ?: build?.command ?: findExistingPath(
                detectedToolInstance.installationDirectory,
                launchCommandByOs
            )
        // There is no fallback from product info or build here. Only files present on disk count.
        val cliCommand =
            findExistingPath(detectedToolInstance.installationDirectory, cliCommandByOs)
        // The version name prefers the catalog entry over the detected version, and a blank sales
        // code becomes null.
        return InstalledTool(
            applicationType = availableTool.applicationType,
            baseName = availableTool.name,
            icon = icon,
            version = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            paidUpgradeUntil = null,
            paidUpdateUntil = version?.licensing?.salesCode?.takeIf { it.isNotBlank() },
            displayVersion = productInfo.buildNumber,
            installDate = null,
            launchCommandDefault = launchCommand,
            cliCommandDefault = cliCommand,
            connectionsCount = null,
            entrySource = null,
            isToolBoxManaged = true,
            fileAssociationSupport = build?.fileAssociationsSupport,
            postInstall = build?.postInstall ?: AdditionalInstallAction(),
            preUninstall = build?.preUninstall ?: AdditionalInstallAction(),
            installedPlugins = emptyList()
        )
    }

    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance,
    ): InstalledTool {
        // A non-null command is kept as is, even if its file no longer exists. Only null commands
        // trigger a new search on disk.
        val launchCommandDefault = installedTool.launchCommandDefault
            ?: findExistingPath(detectedToolInstance.installationDirectory, launchCommandByOs)

        val cliCommandDefault = installedTool.cliCommandDefault
            ?: findExistingPath(detectedToolInstance.installationDirectory, cliCommandByOs)

        return installedTool.copy(
            launchCommandDefault = launchCommandDefault,
            cliCommandDefault = cliCommandDefault
        )
    }

    /**
     * Finds the [ToolWithVersions] that matches this product info by comparing application IDs.
     */
    override fun findTool(
        availableTools: Collection<ToolWithVersions>,
        detectedToolInstance: DetectedToolInstance
    ): ToolWithVersions? {
        // This has the same cast precondition as createInstalledTool. It returns the first tool
        // whose application type matches, in iteration order, or null.
        val productInfo = detectedToolInstance.productInfo as VscodeProductInfo
        return availableTools.firstOrNull { productInfo.applicationId == it.tool.applicationType }
    }

    private fun findExistingPath(parent: Path, paths: List<String>): Path? {
        // Each candidate is resolved against the parent and normalized before the existence check.
        // All candidates are mapped first, and then the first existing one is picked. For example,
        // on Windows with directory D, this yields D/code.exe if it exists, otherwise null.
        return paths.map { parent.resolve(it).normalized() }.firstOrNull { fileSystem.exists(it) }
    }
}
