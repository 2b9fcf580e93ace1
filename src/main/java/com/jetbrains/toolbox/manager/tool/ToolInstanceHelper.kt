/*
 * Declares suspending operations that build or refresh tool models from a detected installation,
 * combined with feed data (available tool, version, build) or a chosen build. Creation from a
 * detection may yield null, but each update operation returns a non-null value and accepts a
 * missing detection.
 */
package com.jetbrains.toolbox.manager.tool

import com.jetbrains.toolbox.tools.model.AvailableBuild
import com.jetbrains.toolbox.tools.model.AvailableTool
import com.jetbrains.toolbox.tools.model.AvailableVersion
import com.jetbrains.toolbox.tools.model.DetectedToolInstance
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance

interface ToolInstanceHelper {

  /**
   * Only creating from a detected installation can give null (no feed tool matches it); the update
   * functions also accept a null detection.
   */
  suspend fun createToolInstanceFromDetected(
    detectedToolInstance: DetectedToolInstance,
  ): ToolInstance?

  suspend fun updateToolInstanceFromDetectedAndAvailable(
    current: ToolInstance,
    detected: DetectedToolInstance?,
  ): ToolInstance

  /**
   * Returns a new InstalledTool derived from current, toolBuild and the optional detection.
   */
  suspend fun updateToolFromToolBuildAndDetected(
    current: InstalledTool,
    toolBuild: ToolBuild,
    detected: DetectedToolInstance?
  ): InstalledTool

  /**
   * Product and channel are nullable, while detected and availableTool are required.
   */
  suspend fun createInstalledTool(
    detected: DetectedToolInstance,
    availableTool: AvailableTool,
    product: AvailableVersion?,
    channel: AvailableBuild?
  ): InstalledTool

}
