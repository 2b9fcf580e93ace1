/*
 * Sets out what a product-specific handler must do for detected tools. It checks whether it
 * supports some detected product info, matches a detected instance to a catalog tool, builds an
 * installed-tool record from it, and fills in an existing record.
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

    /**
     * The Vscode implementation casts productInfo in createInstalledTool and findTool, so only
     * pass it instances this accepts.
     */
    fun supports(productInfo: DetectedProductInfo) : Boolean

    suspend fun createInstalledTool(
        detectedToolInstance: DetectedToolInstance,
        availableTool: AvailableTool,
        version: AvailableVersion?,
        build: AvailableBuild?
    ): InstalledTool?

    suspend fun updateToolFromProductInfo(
        installedTool: InstalledTool,
        detectedToolInstance: DetectedToolInstance
    ) : InstalledTool?

    fun findTool(
        availableTools: Collection<ToolWithVersions>,
        detectedToolInstance: DetectedToolInstance
    ) : ToolWithVersions?
}
