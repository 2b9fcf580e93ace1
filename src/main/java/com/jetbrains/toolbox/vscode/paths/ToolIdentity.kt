package com.jetbrains.toolbox.vscode.paths

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * isStable takes part in equals and hashCode, so stable and insider variants sharing an id stay
 * distinct.
 */
data class ToolIdentity(
    val id: ToolId,
    // for now the upstream applications use the same descriptor id, but the stable/insider variants have different endpoints
    // meaning that we need to know the channel stability so we can't just use only the application id
    private val isStable: Boolean = true
)
