package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * Represents a class that holds information about a specific tagged product, combining information about tool ID and its tag.
 * @property applicationType The [ToolId] representing the type of the application.
 * @property tag The [ApplicationTag] associated with the application.
 */
data class TaggedApplication(
    val applicationType: ToolId,
    val tag: ApplicationTag,
)
