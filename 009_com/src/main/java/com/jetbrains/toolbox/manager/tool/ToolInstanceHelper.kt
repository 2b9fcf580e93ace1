/*
 * Declares how tool instance models are built and refreshed from a detected installation plus the
 * catalogue of available tools.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolInstanceHelper {
    /**
     * The nullable result lets an implementation report that no tool instance could be built from
     * this detection.
     */
    fun createToolInstanceFromDetected(
        detectedToolInstance: DetectedToolInstance,
        availableToolFromGroup: AvailableTools,
    ): ToolInstance?

    fun updateToolInstanceFromDetectedAndAvailable(
        toolInstance: ToolInstance,
        newDetectedToolInstance: DetectedToolInstance?,
        availableToolFromGroup: AvailableTools,
    ): ToolInstance

    /**
     * Version and build are nullable, so an installed tool can be created without a matching
     * available release.
     */
    fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableToolFromGroup: AvailableTool,
        currentVersion: AvailableVersion?,
        currentBuild: AvailableBuild?,
    ): InstalledTool
}
