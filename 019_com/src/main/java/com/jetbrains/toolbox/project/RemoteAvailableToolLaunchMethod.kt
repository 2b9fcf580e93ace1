/*
 * Data record that pairs a launch method id with a tool id and a name.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.platform.tools.ToolId

data class RemoteAvailableToolLaunchMethod(override val id: LaunchMethodId, val toolId: ToolId, val name: String) : LaunchMethod
