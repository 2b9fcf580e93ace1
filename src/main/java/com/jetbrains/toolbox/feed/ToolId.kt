package com.jetbrains.toolbox.feed

/**
 * The feed's name for a tool id.
 */
typealias ToolId = com.jetbrains.toolbox.platform.tools.ToolId
