/*
 * Holds what detection found for a command-line tool: its catalogue id, build number, version
 * prefix, executable path, and an optional icon that defaults to null.
 */
package com.jetbrains.toolbox.clitools

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.DetectedProductInfo
import okio.Path

data class CommandLineToolProductInfo(
    val toolId: ToolId,
    override val buildNumber: BuildNumber,
    override val versionPrefix: String,
    val executable: Path,
    override val icon: ImageId? = null,
) : DetectedProductInfo
