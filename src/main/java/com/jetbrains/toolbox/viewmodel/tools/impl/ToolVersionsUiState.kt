/*
 * Holds a tool's name together with its per-version UI states.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

data class ToolVersionsUiState internal constructor(
    val toolName: String,
    val versions: List<ToolVersionUiState>,
)
