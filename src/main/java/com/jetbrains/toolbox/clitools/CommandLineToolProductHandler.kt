/*
 * Turns a detected command-line tool installation into an InstalledTool record, and keeps that
 * record in step with later detections. Every method except supports reads the detection as
 * CommandLineToolProductInfo, so supports is the check that keeps those casts valid. Tool data
 * comes from the shared AvailableToolsFacade: findTool looks the tool up by its id, and the icon
 * falls back to the stable version's icon.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.managers.product.ToolProductHandler
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.getStableVersion
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.tools.provider.queryVersionsOrNull

class CommandLineToolProductHandler(private val availableToolsFacade: AvailableToolsFacade) : ToolProductHandler {
    override fun supports(productInfo: DetectedProductInfo): Boolean {
        return productInfo is CommandLineToolProductInfo
    }

    override suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool {
        // The `as` cast throws ClassCastException for any product info that supports would reject.
        val productInfo = detectedToolInstance.productInfo as CommandLineToolProductInfo
        return InstalledTool(
            toolId = availableTool.toolId,
            toolName = availableTool.name,
            icon = version?.icon ?: availableTool.toolId.stableIcon(),
            versionName = productInfo.version,
            majorVersion = version?.majorVersion,
            buildNumber = productInfo.buildNumber,
            ordinalBuildNumber = null,
            launchCommandDefault = productInfo.executable,
            supportsRemoteDevelopment = false,
            javaPath = null,
            propertiesDetected = true,
            fileAssociationsSupport = null,
        )
    }

    override suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance
    ): InstalledTool {
        val productInfo = detectedToolInstance.productInfo as CommandLineToolProductInfo
        // Only the three fields that detection can change are refreshed; id, name, icon and all
        // other fields keep their stored values.
        return installedTool.copy(
            versionName = productInfo.version,
            buildNumber = productInfo.buildNumber,
            launchCommandDefault = productInfo.executable
        )
    }

    override suspend fun findTool(detectedToolInstance: DetectedToolInstance): ToolWithVersions? {
        val productInfo = detectedToolInstance.productInfo as CommandLineToolProductInfo
        // Returns null when the facade has no tool with this id.
        return availableToolsFacade.tools.queryToolOrNull(ToolPredicate.ByToolId(productInfo.toolId))
    }

    /**
     * Gives null when no versions are known or the list is empty; the empty check keeps
     * getStableVersion from running on an empty list.
     */
    private suspend fun ToolId.stableIcon(): ImageId? = availableToolsFacade.versions.queryVersionsOrNull(this)
        ?.takeIf { it.isNotEmpty() }
        ?.getStableVersion()
        ?.version
        ?.icon
}
