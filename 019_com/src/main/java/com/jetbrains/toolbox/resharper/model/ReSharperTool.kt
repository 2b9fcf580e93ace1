package com.jetbrains.toolbox.resharper.model

import com.jetbrains.toolbox.feed.ReSharperData
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import okio.Path

data class ReSharperTool(
    val toolId: ToolId,
    val build: BuildNumber,
    val installerDirectory: Path,
    val installerArgs: ReSharperData,
    val extension: ReSharperToolExtension
)
