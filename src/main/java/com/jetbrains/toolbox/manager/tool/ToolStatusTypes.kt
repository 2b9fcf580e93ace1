package com.jetbrains.toolbox.manager.tool

/** The manager-side names of the tools' running status and project path. */
typealias ToolStatus = com.jetbrains.toolbox.tools.ToolStatus

typealias ProjectPath = com.jetbrains.toolbox.tools.ProjectPath
