/*
 * Handles detected tools whose product info is VscodeProductInfo, matching them to catalog tools
 * by application id and building or completing installed-tool records marked as external. Launch
 * and CLI paths are relative paths chosen per OS at construction. Each is resolved against the
 * installation directory, normalized, and kept only if the file exists on the given file system.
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
import okio.Path.Companion.toPath

class VscodeToolProductHandler(os: OS.Type, private val fileSystem: FileSystem) : ToolProductHandler {

    override fun supports(productInfo: DetectedProductInfo): Boolean {
        return (productInfo is VscodeProductInfo)
    }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool? {

        // Unchecked cast: this throws ClassCastException unless supports returned true for this
        // product info.
        val productInfo = detectedToolInstance.productInfo as VscodeProductInfo

        val icon = detectedToolInstance.icon ?: version?.icon

        // Catalog version data wins where present, and productInfo.version is used only when
        // version is null. The launch command prefers the detected executable path, then the
        // build's command, then the OS-relative path if that file exists, otherwise null.
        return InstalledTool(
            applicationType = availableTool.applicationType,
            productName = availableTool.name,
            productIcon = icon,
            installedVersion = version?.name ?: productInfo.version,
            majorVersion = version?.majorVersion,
            releaseDate = null,
            licenseSalesCode = version?.licensing?.salesCode?.takeIf { it.isNotBlank() },
            buildNumber = productInfo.buildNumber,
            channelId = null,
            launchCommandDefault = productInfo.executablePath ?: build?.command ?: detectedToolInstance.installationDirectory.resolve(
                launchCommandByOs.toPath()
            ).normalized()
                .takeIf { fileSystem.exists(it) },
            autoUpdate = null,
            dataDirectory = null,
            isExternal = true,
            fileAssociationsSupport = build?.fileAssociationsSupport,
            postInstallAction = build?.postInstall ?: AdditionalInstallAction(),
            preUninstallAction = build?.preUninstall ?: AdditionalInstallAction(),
            extensions = emptyList(),
        )
    }

    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance
    ): InstalledTool? {
        // Only fills gaps: existing launch and CLI commands are kept as they are. On macOS
        // cliCommandByOs is null, so cliCommandDefault stays unchanged there.
        return installedTool.copy(
            launchCommandDefault = installedTool.launchCommandDefault
                ?: detectedToolInstance.installationDirectory.resolve(launchCommandByOs.toPath()).normalized()
                    .takeIf { fileSystem.exists(it) },
            cliCommandDefault = installedTool.cliCommandDefault
                ?: cliCommandByOs?.let { detectedToolInstance.installationDirectory.resolve(it.toPath()).normalized() }
                    ?.takeIf { fileSystem.exists(it) }
        )
    }

    override fun findTool(
        availableTools: Collection<ToolWithVersions>,
        detectedToolInstance: DetectedToolInstance
    ): ToolWithVersions? {
        val productInfo = detectedToolInstance.productInfo as VscodeProductInfo
        // Picks the first catalog entry whose applicationType equals the detected applicationId,
        // so collection order decides between duplicates. Returns null when nothing matches.
        return availableTools.firstOrNull { productInfo.applicationId == it.tool.applicationType }
    }

    /**
     * Relative to the installation directory; on Windows, a directory D resolves to D/code.exe.
     */
    private val launchCommandByOs: String = when (os) {
        OS.Type.Mac -> "Contents/Resources/app/bin/code"
        OS.Type.Windows -> "code.exe"
        OS.Type.Linux -> "VSCode-linux-x64/code"
    }

    // macOS installations have no separate CLI launcher
    private val cliCommandByOs: String? = when (os) {
        OS.Type.Windows -> "bin/code.cmd"
        OS.Type.Linux -> "VSCode-linux-x64/bin/code"
        OS.Type.Mac -> null
    }

}
