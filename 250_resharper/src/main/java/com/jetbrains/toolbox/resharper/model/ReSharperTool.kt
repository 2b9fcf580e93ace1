package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ReSharperData
import okio.Path

/**
 * Represents an installed ReSharper tool.
 */
data class ReSharperTool(
    val toolId: ToolId,
    val build: BuildNumber,
    val installerDirectory: Path,
    val installerArgs: ReSharperData,
    val extension: ReSharperToolExtension
)
