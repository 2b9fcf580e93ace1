/*
 * Declares a per-product strategy. supports filters detected product info, and the suspend methods
 * turn a detected instance into a new or updated installed tool, or look up a tool with its
 * versions. Each of those three may return null.
 */
package com.jetbrains.toolbox.managers.product

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolWithVersions

interface ToolProductHandler {

    fun supports(productInfo: DetectedProductInfo): Boolean

    /**
     * Version and platform are nullable, so a caller may ask for an installed tool before any
     * version or build is resolved.
     */
    suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        tool: AvailableTool,
        version: AvailableVersion?,
        platform: AvailableBuild?,
    ): InstalledTool?

    suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        reportedDetectedToolInstance: DetectedToolInstance,
    ): InstalledTool?

    suspend fun findTool(reportedDetectedToolInstance: DetectedToolInstance): ToolWithVersions?
}
