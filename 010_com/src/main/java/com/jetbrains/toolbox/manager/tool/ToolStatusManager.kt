package com.jetbrains.toolbox.manager.tool

/**
 * The manager-side name of [com.jetbrains.toolbox.tools.ToolStatusManager]: whether the installed
 * tools are running, per channel and per open project.
 */
typealias ToolStatusManager = com.jetbrains.toolbox.tools.ToolStatusManager
