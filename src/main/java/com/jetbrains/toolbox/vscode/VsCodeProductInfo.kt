package com.jetbrains.toolbox.vscode

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import okio.Path

/**
 * The constructor is internal (the detector builds instances) and ConsistentCopyVisibility makes
 * copy() internal too, so outside code cannot build or alter instances.
 */
@ConsistentCopyVisibility
data class VsCodeProductInfo internal constructor(
    val toolId: ToolId,
    override val buildNumber: BuildNumber,
    override val versionPrefix: String,
    val executablePath: Path?,
    val cliPath: Path?,
    override val icon: ImageId?,
) : DetectedProductInfo
