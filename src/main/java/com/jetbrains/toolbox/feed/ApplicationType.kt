package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.platform.tools.ToolId

/**
 * The feed's name for a tool id: the same class as [ToolId], so both names can meet.
 */
typealias ApplicationType = ToolId
