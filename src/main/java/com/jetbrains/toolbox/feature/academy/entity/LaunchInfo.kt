package com.jetbrains.toolbox.feature.academy.entity

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId

/*
* A list of supported tools, as well as the minimal tool and plugin versions that are required for the launch.
*/
data class LaunchInfo(val supportedTools: List<ToolId>, val minToolVersion: BuildNumber, val minPluginVersion: BuildNumber)
