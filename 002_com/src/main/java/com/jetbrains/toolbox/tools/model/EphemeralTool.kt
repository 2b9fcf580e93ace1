package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.tools.image.ImageData
import kotlinx.serialization.Serializable

/**
 * A tool that is either installed or currently being installed.
 */
@Serializable
sealed interface EphemeralTool {
    /** ID of the tool. */
    val toolId: ToolId
    /** Name of the tool as it should be displayed in UI. */
    val toolName: String
    /** Displayable version of the tool. */
    val versionName: String
    /** Internal build number of the tool. */
    val buildNumber: BuildNumber
    /** Extensions that allow plugins to attach additional data to tool instances. */
    val extensions: List<ToolExtension>
    /** (Optional) Icon to describe the tool. */
    val icon: ImageData?
}
