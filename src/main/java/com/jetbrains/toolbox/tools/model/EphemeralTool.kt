/*
 * Serializable sealed contract for a tool entry, exposing its id, name, version, build numbers,
 * extensions and icon; every implementation must share this module and package.
 */
package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.ImageId
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable

@Serializable
sealed interface EphemeralTool {
    val toolId: ToolId
    val toolName: String
    val versionName: String
    val buildNumber: BuildNumber
    val ordinalBuildNumber: BuildNumber?
    val extensions: List<ToolExtension>
    val icon: ImageId?
}
