/*
 * Tool project source that also carries its tool id and a source file path, which may be null.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.tools.ToolId
import kotlinx.serialization.Serializable
import okio.Path

@Serializable
sealed interface ManagedToolProjectSource : ToolProjectSource {
    val toolId: ToolId

    val sourceFile: Path?
}
